/*
 * Lists group members, each with a thumbnail, name, status, and an admin tag when their uid is in
 * the admin list. The signed-in user is found by comparing uids with FireManager.getUid(). That
 * row shows the localized "you" text, and its click and long click are ignored. Other rows pass
 * the user and the tapped view to the listener, which may be null.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.devlomi.fireapp.model.realms.User;
import com.two3four.R;

import de.hdodenhof.circleimageview.CircleImageView;

import app.firebase.FireManager;

import java.util.ArrayList;
import java.util.List;

//adapter for the participant objects of a group
public class GroupParticipantsAdapter extends RecyclerView.Adapter<GroupParticipantsAdapter.ParticipantViewHolder> {

    private Context context;
    private List<User> participants;
    /**
     * Only checked with contains, so entries must equal User.getUid() exactly. The list reference
     * is kept, so the caller's later changes show on the next bind.
     */
    private List<String> adminUids;
    private ParticipantListener listener;

    public GroupParticipantsAdapter(Context context, List<String> adminUids, List<User> participants, ParticipantListener listener) {
        this.context = context;
        this.adminUids = adminUids;
        this.participants = participants;
        this.listener = listener;
    }

    /**
     * With no admin list given an empty one is used, so no row shows the admin tag.
     */
    public GroupParticipantsAdapter(Context context, List<User> participants, ParticipantListener listener) {
        this.context = context;
        this.adminUids = new ArrayList<>();
        this.participants = participants;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ParticipantViewHolder holder, final int position) {
        final User user = participants.get(position);

        holder.bind(user);

        // Listeners are set again on every bind because holders are reused, and the captured user
        // must be the one now shown in this row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!user.getUid().equals(FireManager.getUid()) && listener != null) listener.onParticipantClick(user, view);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!user.getUid().equals(FireManager.getUid()) && listener != null) listener.onParticipantLongClick(user, view);
                // Returning true consumes the long press even for the own row or a null listener,
                // so no normal click follows it.
                return true;
            }
        });

    }

    @NonNull
    @Override
    public ParticipantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_group_participant, parent, false);
        return new ParticipantViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return participants.size();
    }


    @Override
    public int getItemViewType(int position) {
        // RecyclerView only reuses holders within one view type, so giving each position its own
        // type means a holder is only rebound to the row it was made for.
        return position;
    }

    public interface ParticipantListener {
        void onParticipantClick(User user, View view);

        void onParticipantLongClick(User user, View view);
    }

    class ParticipantViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView imageView;
        private TextView nameText;
        private TextView statusText;
        private TextView adminTagText;

        public ParticipantViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.img_view_group_participant);
            nameText = itemView.findViewById(R.id.tv_username_group);
            statusText = itemView.findViewById(R.id.tv_user_status);
            adminTagText = itemView.findViewById(R.id.tv_group_admin_tag);
        }

        public void bind(User user) {
            // The holder is an inner class, so it uses the adapter's context for Glide and
            // resources.
            Glide.with(context).load(user.getThumbImg()).into(imageView);

            if (user.getUid().equals(FireManager.getUid()))
                nameText.setText(context.getResources().getString(R.string.you));
            else
                nameText.setText(user.getProperUserName());

            statusText.setText(user.getStatus());

            // GONE rather than INVISIBLE, so a non-admin row takes no space for the tag.
            if (adminUids.contains(user.getUid())) {
                adminTagText.setVisibility(View.VISIBLE);
            } else
                adminTagText.setVisibility(View.GONE);

        }
    }
}
