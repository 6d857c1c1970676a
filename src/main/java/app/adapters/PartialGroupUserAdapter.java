/*
 * Shows a group's users as a photo and a name, read from a plain list given once. The adapter
 * never changes that list itself, and edits to it appear only after the caller notifies the
 * adapter.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.devlomi.fireapp.model.realms.User;
import com.two3four.R;

import java.util.List;

/**
 * adapter to show the users of a group row
 */
public class PartialGroupUserAdapter extends RecyclerView.Adapter {
    private List<User> users;
    private Context context;

    public PartialGroupUserAdapter(List<User> users, Context context) {
        this.users = users;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        User user = users.get(i);
        // The adapter is untyped, so this cast relies on onCreateViewHolder returning only
        // GroupUserViewHolder.
        GroupUserViewHolder holder = (GroupUserViewHolder) viewHolder;
        holder.bind(user);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_parital_group_user, viewGroup, false);
        return new GroupUserViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    class GroupUserViewHolder extends RecyclerView.ViewHolder {

        private ImageView userImage;
        private TextView usernameText;

        public GroupUserViewHolder(@NonNull View itemView) {
            super(itemView);
            userImage = itemView.findViewById(R.id.img_user);
            usernameText = itemView.findViewById(R.id.tv_username);
        }

        public void bind(User user) {
            // Loads the full photo rather than the thumbnail. The wrapped user drawable shows
            // while it loads, and also when the photo is null.
            Glide.with(context).load(user.getPhoto())
                    .placeholder(AppCompatResources.getDrawable(context, R.drawable.user_img_wrapped)).into(userImage);
            usernameText.setText(user.getProperUserName());

        }
    }
}
