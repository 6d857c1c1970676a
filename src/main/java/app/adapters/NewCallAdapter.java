/*
 * Lists users from a Realm collection, each row showing a name, a thumbnail and two buttons that
 * start a voice or a video call. Both buttons report to one listener, passing the tapped button,
 * the user and a flag: false from the call button, true from the video button. With no listener
 * set, taps do nothing.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.devlomi.fireapp.model.realms.User;
import com.two3four.R;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.util.List;

//adapter for the users objects to call
public class NewCallAdapter extends RealmRecyclerViewAdapter<User, NewCallAdapter.NewCallViewHolder> {
    private List<User> users;
    private CallClickListener listener;
    private Context context;

    /**
     * autoUpdate is passed through; when true, the list follows Realm changes to data without
     * manual notify calls.
     */
    public NewCallAdapter(OrderedRealmCollection<User> data, boolean autoUpdate, Context context) {
        super(data, autoUpdate);
        // Keeps the same collection as the base adapter, so getItemCount and binding read the live
        // data.
        users = data;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(@NonNull NewCallViewHolder holder, int position) {
        holder.bind(users.get(position));
    }

    @NonNull
    @Override
    public NewCallViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_new_call, parent, false);
        return new NewCallViewHolder(view);
    }

    public void setOnCallClickListener(CallClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public interface CallClickListener {
        /**
         * isVideo tells the two buttons apart, so a single method serves both.
         */
        void onCallClick(View view, User user, boolean isVideo);
    }

    class NewCallViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView profileImage;
        private TextView usernameText;
        private ImageButton callButton;
        private ImageButton videoCallButton;

        public NewCallViewHolder(View itemView) {
            super(itemView);

            profileImage = itemView.findViewById(R.id.profile_image);
            usernameText = itemView.findViewById(R.id.tv_username);
            callButton = itemView.findViewById(R.id.btn_call);
            videoCallButton = itemView.findViewById(R.id.btn_video_call);

        }


        public void bind(final User user) {

            usernameText.setText(user.getProperUserName());

            // Listeners are set again on each bind because holders are recycled, and the captured
            // user must be the one in this row.
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) listener.onCallClick(view, user, false);
                }
            });

            videoCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) listener.onCallClick(view, user, true);
                }
            });

            Glide.with(context).load(user.getThumbImg()).into(profileImage);

        }
    }
}
