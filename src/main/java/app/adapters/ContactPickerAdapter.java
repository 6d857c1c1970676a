/*
 * Shows contacts as expandable groups whose child rows are their phone numbers, each child with a
 * check mark driven by the checkable-list library. Groups given to the constructor must hold
 * Identifier items, because each child row casts its item to Identifier and shows its value.
 * expandAllGroups walks the groups in order and toggles each one at its flat row position.
 * countItemsBefore works that position out from the current expanded flags, so rows added by
 * groups toggled earlier in the same loop are counted.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.devlomi.fireapp.model.realms.Identifier;
import com.thoughtbot.expandablecheckrecyclerview.CheckableChildRecyclerViewAdapter;
import com.thoughtbot.expandablecheckrecyclerview.models.CheckedExpandableGroup;
import com.thoughtbot.expandablecheckrecyclerview.viewholders.CheckableChildViewHolder;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;
import com.two3four.R;

import java.util.List;

//adapter for contacts and their phone numbers
public class ContactPickerAdapter extends CheckableChildRecyclerViewAdapter<ContactPickerAdapter.ContactViewHolder, ContactPickerAdapter.PhoneNumberViewHolder> {

    public ContactPickerAdapter(List<? extends CheckedExpandableGroup> groups) {
        super(groups);
    }

    @Override
    public PhoneNumberViewHolder onCreateCheckChildViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_phone_number, parent, false);
        return new PhoneNumberViewHolder(view);
    }

    @Override
    public ContactViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_contact_picker, parent, false);
        return new ContactViewHolder(view);
    }


    @Override
    public void onBindGroupViewHolder(ContactViewHolder holder, int groupPosition, ExpandableGroup group) {
        holder.bindContact(group);
    }

    @Override
    public void onBindCheckChildViewHolder(PhoneNumberViewHolder holder, int groupPosition, CheckedExpandableGroup group, int childIndex) {
        // Child items come back untyped from the library, so a group holding anything other than
        // Identifier fails here with ClassCastException.
        Identifier identifier = (Identifier) group.getItems().get(childIndex);
        holder.bindNumber(identifier.getValue());
    }

    //expand each group at its current flat position
    public void expandAllGroups() {

        // expandedGroupIndexes holds one flag per group, so its length is the group count.
        for (int i = 0; i < this.expandableList.expandedGroupIndexes.length; i++) {

            // Positions are recomputed on every pass because toggling a group inserts its numbers
            // as rows. For example, with both groups collapsed at the start, group 0 holding 2
            // numbers and group 1 holding 1: pass 0 toggles row 0, then pass 1 counts 2 plus 1
            // rows before it and toggles row 3, which is group 1's header.
            toggleGroup(countItemsBefore(i));
        }

    }

    //get items before the current position
    private int countItemsBefore(int groupPosition) {
        // Sums the rows of groups 0 to groupPosition minus 1, so groupPosition 0 gives 0.
        int itemCount = 0;
        for (int i = 0; i < groupPosition; i++) {
            itemCount += countItemsInGroup(i);
        }
        return itemCount;
    }

    /**
     * A group takes one row. When its flag is set it takes getItemCount() more. For example, a set flag
     * with getItemCount() of 2 gives 3 rows.
     */
    private int countItemsInGroup(int i) {
        return this.expandableList.expandedGroupIndexes[i] ? this.expandableList.groups.get(i).getItemCount() + 1 : 1;
    }

    class ContactViewHolder extends GroupViewHolder {

        private TextView nameText;

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_contact_name_pick);
        }

        public void bindContact(ExpandableGroup contactSection) {
            // The group title is the text shown as the contact name.
            nameText.setText(contactSection.getTitle());
        }
    }

    class PhoneNumberViewHolder extends CheckableChildViewHolder {
        private CheckedTextView numberText;

        public PhoneNumberViewHolder(View itemView) {
            super(itemView);
            numberText = itemView.findViewById(R.id.check_text_view_number);
        }

        //the checkable view of this row
        @Override
        public Checkable getCheckable() {
            // The library reads and sets the check state through this view, so the CheckedTextView
            // draws the check mark.
            return numberText;
        }

        public void bindNumber(String number) {
            numberText.setText(number);
        }
    }
}
