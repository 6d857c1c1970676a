package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.devlomi.fireapp.model.realms.Identifier;
import com.two3four.R;

import java.util.List;

//adapter for contacts and their phone numbers
public class ContactPickerAdapter extends m7.a_2<ContactPickerAdapter.ContactViewHolder, ContactPickerAdapter.PhoneNumberViewHolder> {

    public ContactPickerAdapter(List<? extends o7.a_2> groups) {
        super(groups);
    }

    @Override
    public PhoneNumberViewHolder a0(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_phone_number, parent, false);
        return new PhoneNumberViewHolder(view);
    }

    @Override
    public ContactViewHolder W(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_contact_picker, parent, false);
        return new ContactViewHolder(view);
    }


    @Override
    public void U(ContactViewHolder holder, int groupPosition, s7.a_2 group) {
        holder.bindContact(group);
    }

    @Override
    public void Y(PhoneNumberViewHolder holder, int groupPosition, o7.a_2 group, int childIndex) {
        // Every child of a group must be an Identifier; any other element type throws
        // ClassCastException.
        Identifier identifier = (Identifier) group.b().get(childIndex);
        holder.bindNumber(identifier.getValueText());
    }

    //expand each group at its current flat position
    public void expandAllGroups() {

        for (int i = 0; i < this.i.b.length; i++) {

            X(countItemsBefore(i));
        }

    }

    //get items before the current position
    private int countItemsBefore(int groupPosition) {
        int itemCount = 0;
        for (int i = 0; i < groupPosition; i++) {
            itemCount += countItemsInGroup(i);
        }
        return itemCount;
    }

    /**
     * A group takes one row. When its flag is set it takes a() more. For example, a set flag with
     * a() of 2 gives 3 rows.
     */
    private int countItemsInGroup(int i) {
        return this.i.b[i] ? this.i.a.get(i).a() + 1 : 1;
    }

    class ContactViewHolder extends t7.b_2 {

        private TextView nameText;

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_contact_name_pick);
        }

        public void bindContact(s7.a_2 contactSection) {
            nameText.setText(contactSection.c());
        }
    }

    class PhoneNumberViewHolder extends p7.a_2 {
        private CheckedTextView numberText;

        public PhoneNumberViewHolder(View itemView) {
            super(itemView);
            numberText = itemView.findViewById(R.id.check_text_view_number);
        }

        //the checkable view of this row
        @Override
        public Checkable R() {
            return numberText;
        }

        public void bindNumber(String number) {
            numberText.setText(number);
        }
    }
}
