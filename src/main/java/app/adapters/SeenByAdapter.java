/*
 * Shows the viewers of a status as a list that follows its Realm data. The adapter binds a
 * collection of UserTimestamp records, one row per record. Each holder finds its photo, name and
 * time views once, when the row is created, and fills them in bind.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.devlomi.fireapp.model.realms.User;
import com.devlomi.fireapp.model.realms.UserTimestamp;
import com.two3four.R;

import app.transfer.TimeFormatter;
import de.hdodenhof.circleimageview.CircleImageView;
import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

/**
 * Who saw a status and when, one row per viewer.
 */
public class SeenByAdapter extends RealmRecyclerViewAdapter<UserTimestamp, SeenByAdapter.SeenByHolder> {
    private final StatusListener listener;

    public SeenByAdapter(OrderedRealmCollection<UserTimestamp> data, StatusListener listener) {
        // The second argument turns on auto-updating, so changes Realm makes to the collection
        // refresh the rows without a manual notify.
        super(data, true);
        this.listener = listener;
    }

    @NonNull
    @Override
    public SeenByHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated without attaching it to the parent, since RecyclerView adds the row
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_seen_by, parent, false);
        return new SeenByHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SeenByHolder holder, int position) {
        holder.bind(getItem(position));
    }

    static class SeenByHolder extends RecyclerView.ViewHolder {
        private final CircleImageView photo;
        private final TextView name;
        private final TextView time;

        SeenByHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.profile_image);
            name = itemView.findViewById(R.id.tv_username);
            time = itemView.findViewById(R.id.tv_seen_time);
        }

        /**
         * A record with no user gets an empty name and a null image load, so a reused row does not
         * keep the previous viewer's name or photo.
         */
        void bind(UserTimestamp userTimestamp) {
            User user = userTimestamp.getUser();
            name.setText(user == null ? "" : user.getProperUserName());
            time.setText(TimeFormatter.getStatusTime(userTimestamp.getTimestamp()));
            // Glide.with(itemView) ties the image load to the row's view, not to a screen.
            Glide.with(itemView).load(user == null ? null : user.getThumbImg()).into(photo);
        }
    }
}
