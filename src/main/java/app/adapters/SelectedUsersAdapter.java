/*
 * Shows the users picked so far, each with a thumbnail, a name and a delete control. Tapping
 * delete only reports the user to UserRemoveListener. The adapter never edits selectedUsers
 * itself, so the caller removes the user from that same list and notifies the adapter.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.devlomi.fireapp.model.realms.User;
import com.two3four.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

//adapter for the selected user objects of a new group
public class SelectedUsersAdapter extends RecyclerView.Adapter<SelectedUsersAdapter.SelectedUserViewHolder> {
    private List<User> selectedUsers;
    private Context context;
    /**
     * Package-private and may be null, in which case delete taps do nothing.
     */
    UserRemoveListener listener;

    public SelectedUsersAdapter(List<User> selectedUsers, Context context, UserRemoveListener listener) {
        // The list reference is kept, so the caller's changes show once the adapter is notified.
        this.selectedUsers = selectedUsers;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull SelectedUserViewHolder holder, int position) {
        holder.bind(selectedUsers.get(position));
    }

    @NonNull
    @Override
    public SelectedUserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_new_group_selected_user, parent, false);
        return new SelectedUserViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return selectedUsers.size();
    }

    //each position is its own view type
    @Override
    public int getItemViewType(int position) {
        // RecyclerView reuses holders only within one view type, so here each holder stays with
        // the position it was created for.
        return position;
    }

    //when remove a selected user
    public interface UserRemoveListener {
        void onUserRemoved(User user);
    }

    class SelectedUserViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView profileImage;
        private TextView nameText;
        private FrameLayout deleteLayout;

        public SelectedUserViewHolder(View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.user_img_selected_user_group);
            nameText = itemView.findViewById(R.id.tv_selected_user_group);
            deleteLayout = itemView.findViewById(R.id.delete_selected_user_group_layout);
        }

        public void bind(final User user) {
            Glide.with(context).load(user.getThumbImg()).into(profileImage);
            nameText.setText(user.getProperUserName());

            //notify the listener when (X) is clicked
            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the user captured at bind time, which is why the listener is set
                    // again on every bind.
                    if (listener != null) listener.onUserRemoved(user);
                }
            });
        }
    }
}
