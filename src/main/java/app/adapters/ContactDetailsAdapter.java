/*
 * Lists the values of a contact's identifiers, one per row, and reports taps and long presses on a
 * row to an optional ContactClickListener along with the row's position. The listener is set after
 * construction through setListener and may stay null, in which case touches are ignored.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.devlomi.fireapp.model.realms.Identifier;
import com.two3four.R;

import io.realm.RealmList;

public class ContactDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private RealmList<Identifier> contacts;
    /**
     * Package-visible and null until setListener is called.
     */
    ContactClickListener listener;

    public ContactDetailsAdapter(RealmList<Identifier> contacts) {
        this.contacts = contacts;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        ContactDetailsViewHolder detailsHolder = (ContactDetailsViewHolder) holder;
        Identifier contact = contacts.get(position);

        // Only the identifier's value is shown on the row.
        detailsHolder.numberView.setText(contact.getValue());

        // The position comes from holder.getAdapterPosition() at click time, not from the position
        // argument of this bind.
        detailsHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });

        detailsHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onItemLongClick(v, holder.getAdapterPosition());
                }
                // Returning true consumes the long press, so the click listener does not also fire
                // for it.
                return true;
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_contact_details, parent, false);
        return new ContactDetailsViewHolder(v);
    }


    class ContactDetailsViewHolder extends RecyclerView.ViewHolder {
        private TextView numberView;

        public ContactDetailsViewHolder(View itemView) {
            super(itemView);
            numberView = itemView.findViewById(R.id.tv_number_details);
        }
    }

    @Override
    public int getItemCount() {
        // One row per identifier; an empty list shows no rows.
        return contacts.size();
    }


    public void setListener(ContactClickListener listener) {
        this.listener = listener;
    }


    public interface ContactClickListener {
        void onItemClick(View v, int position);

        void onItemLongClick(View v, int position);
    }
}
