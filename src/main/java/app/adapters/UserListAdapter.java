/*
 * Lists users from a Realm collection, showing a name, a status line and a thumbnail in each row.
 * The hosting context doubles as the listener. Taps on the row report onUserClick, and taps on the
 * photo report onUserPhotoClick. Thumbnails go through loadThumbnail, which puts a default picture
 * on users without one.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.devlomi.fireapp.model.realms.User;
import com.two3four.R;

import com.bumptech.glide.Glide;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.util.List;

public class UserListAdapter extends RealmRecyclerViewAdapter<User, RecyclerView.ViewHolder> {
    /**
     * Package-private, and the same collection as the base adapter.
     */
    List<User> users;
    private UserActionListener listener;
    Context context;


    /**
     * context must implement UserActionListener, otherwise the cast in this constructor throws
     * ClassCastException.
     */
    public UserListAdapter(OrderedRealmCollection<User> data, boolean autoUpdate, Context context) {
        super(data, autoUpdate);
        this.users = data;
        this.context = context;

        //the context has to implement the listener
        listener = (UserActionListener) context;

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        final User user = users.get(position);
        // Only UserViewHolder is ever created, so this cast holds.
        UserViewHolder baseHolder = (UserViewHolder) holder;

        baseHolder.nameText.setText(user.getProperUserName());
        baseHolder.statusText.setText(user.getStatus());

        baseHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onUserClick(user);
            }
        });

        // The photo has its own listener, so a tap on it reports onUserPhotoClick instead of
        // onUserClick.
        baseHolder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (listener != null)
                    listener.onUserPhotoClick(user);

            }
        });

        loadThumbnail(user, baseHolder.photo);

    }

    /**
     * Nothing is loaded for a null user or a user without a uid. A user without a thumbnail gets
     * the default picture, so a recycled row does not keep another user's photo.
     */
    private void loadThumbnail(User user, ImageView imageView) {
        if (user == null) return;

        if (user.getUid() == null) return;

        String thumbImg = user.getThumbImg();

        if (thumbImg != null)
            Glide.with(context).load(thumbImg).into(imageView);
        else {
            // Clearing cancels any Glide load still pending for this reused view, so that load
            // cannot replace the default picture when it finishes.
            Glide.with(context).clear(imageView);
            imageView.setImageResource(R.drawable.ic_person);
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user, parent, false);
        // Every row uses the same layout and holder type.
        return new UserViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public interface UserActionListener {

        void onUserPhotoClick(User user);

        void onUserClick(User user);
    }

    class UserViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout container;
        private ImageView photo;
        private TextView nameText;
        private TextView statusText;

        public UserViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container_layout);
            photo = itemView.findViewById(R.id.user_photo);
            nameText = itemView.findViewById(R.id.tv_name);
            statusText = itemView.findViewById(R.id.tv_status);


        }
    }


}
