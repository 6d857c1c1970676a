/*
 * Shows users as selectable rows for choosing recipients, and keeps the chosen users in a list
 * shared with the caller. A row tap first checks for blocking, exclusion and app version. It then
 * toggles the user in selectedUsers, updates the check icon, and reports to the hosting
 * ForwardActivity and to an optional ForwardSelectionListener. Excluded users, given only through
 * the longer constructor, show an already-added note and cannot be picked. The context must be a
 * ForwardActivity, as both constructors cast it.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.devlomi.fireapp.activities.ForwardActivity;
import com.devlomi.fireapp.model.realms.User;
import com.devlomi.hidely.hidelyviews.HidelyImageView;
import com.google.android.material.snackbar.Snackbar;
import com.two3four.R;

import res.DrawableUtils;

import app.transfer.VersionChecker;

import io.reactivex.disposables.CompositeDisposable;
import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.util.List;

public class ForwardAdapter extends RealmRecyclerViewAdapter<User, RecyclerView.ViewHolder> {

    private List<User> users;
    private Context context;
    /**
     * Shared with the caller. Every add and remove here goes through selectUser or deselectUser,
     * so the activity and the listener hear of it.
     */
    List<User> selectedUsers;
    /**
     * Users already in the group or broadcast; null when the shorter constructor is used.
     */
    List<User> excludedUsers;
    ForwardSelectionListener selectionListener;
    /**
     * True only when an excluded list was supplied; it also switches on the app-version check in
     * toggleSelection.
     */
    private boolean hasExcluded = false;
    /**
     * Chooses between the broadcast and the group wording of the already-added note.
     */
    private boolean isBroadcast = false;
    ForwardActivity activity;


    private CompositeDisposable disposables = new CompositeDisposable();

    public ForwardAdapter(OrderedRealmCollection<User> data, List<User> selectedUsers, List<User> excludedUsers, boolean isBroadcast, boolean autoUpdate, Context context, ForwardSelectionListener selectionListener) {
        super(data, autoUpdate);
        this.users = data;
        this.context = context;
        this.selectionListener = selectionListener;
        this.selectedUsers = selectedUsers;
        this.excludedUsers = excludedUsers;
        this.isBroadcast = isBroadcast;
        // Any non-null list, even an empty one, turns on the exclusion and version checks.
        this.hasExcluded = excludedUsers != null;
        activity = (ForwardActivity) context;
    }


    /**
     * Used when nothing is excluded: excludedUsers stays null, and hasExcluded and isBroadcast
     * keep their false defaults, so any user that is not blocked can be toggled.
     */
    public ForwardAdapter(OrderedRealmCollection<User> data, List<User> selectedUsers, boolean autoUpdate, Context context, ForwardSelectionListener selectionListener) {
        super(data, autoUpdate);
        this.users = data;
        this.context = context;
        this.selectedUsers = selectedUsers;
        this.selectionListener = selectionListener;
        activity = (ForwardActivity) context;
    }


    class ForwardViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout container;
        private ImageView photoView;
        TextView nameView;
        TextView statusView;
        HidelyImageView selectedIcon;

        public ForwardViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.container_layout);
            photoView = itemView.findViewById(R.id.user_photo);
            nameView = itemView.findViewById(R.id.tv_name);
            statusView = itemView.findViewById(R.id.tv_status);
            selectedIcon = itemView.findViewById(R.id.img_selected);
        }
    }


    /**
     * Excluded users are ignored without feedback, and so, when an excluded list exists, are users
     * whose app version VersionChecker rejects.
     */
    private void toggleSelection(User user, ForwardViewHolder holder) {

        //can't select user that already exists in the group
        //can't select non-updated AppVersion

        if (hasExcluded && excludedUsers.contains(user))
            return;


        if (hasExcluded && !VersionChecker.isSupported(user.getAppVer())) {
            return;
        }


        // When the last user is removed, onSelectionCleared runs after deselectUser has already
        // reported the change.
        if (selectedUsers.contains(user)) {
            deselectUser(user);

            if (selectedUsers.isEmpty()) {
                activity.onSelectionCleared();
            }
            holder.selectedIcon.hide();

        } else {

            // onUserSelected runs before selectUser adds the user, so at that moment selectedUsers
            // does not yet hold it.
            activity.onUserSelected();
            holder.selectedIcon.show();
            selectUser(user);


        }

    }

    private void selectUser(User user) {
        selectedUsers.add(user);
        activity.onSelectedUsersChanged();

        if (selectionListener != null)
            selectionListener.onSelectionChanged(user, true);
    }

    private void deselectUser(User user) {
        selectedUsers.remove(user);
        activity.onSelectedUsersChanged();

        if (selectionListener != null)
            selectionListener.onSelectionChanged(user, false);
    }


    /**
     * Leaves the view unchanged for a null user or for one with no uid.
     */
    private void loadThumbnail(User user, ImageView photoView) {
        if (user == null) {
            return;
        }

        if (user.getUid() == null) {
            return;
        }

        // Broadcast entries get a fixed icon. Other users get their thumbnail when one is set, else
        // the default picture, so a recycled row does not keep another user's photo.
        if (user.isBroadcastBool()) {
            photoView.setImageDrawable(DrawableUtils.getDrawable(context, R.drawable.ic_broadcast_with_bg));


        } else {
            if (user.getThumbImg() != null) {

                Glide.with(context).load(user.getThumbImg()).into(photoView);
            } else {
                Glide.with(context).clear(photoView);
                photoView.setImageResource(R.drawable.ic_person);
            }

        }

    }

    private void showStatus(ForwardViewHolder holder, User user) {
        // A null status is shown as empty text. Typeface and colour are reset because a recycled
        // row may still carry the bold-italic grey of a note.
        holder.statusView.setText(user.getStatus() == null ? "" : user.getStatus());
        holder.statusView.setTypeface(null, Typeface.NORMAL);
        holder.statusView.setTextColor(context.getResources().getColor(R.color.colorTextDesc));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ForwardViewHolder forwardHolder = (ForwardViewHolder) holder;
        final User user = users.get(position);

        String name = user.getProperUserName();

        forwardHolder.nameView.setText(name);


        // The status line shows one of three things: the already-added note for an excluded user,
        // an old-version note for a non-group user whose app version is not supported, or the
        // user's own status.
        if (excludedUsers != null) {
            if (excludedUsers.contains(user)) {
                forwardHolder.statusView.setText(isBroadcast ? R.string.user_already_added_to_broadcast : R.string.user_already_added_to_group);
                forwardHolder.statusView.setTypeface(forwardHolder.statusView.getTypeface(), Typeface.BOLD_ITALIC);
                forwardHolder.statusView.setTextColor(context.getResources().getColor(R.color.colorsecondary_text));
            } else if (!user.isGroupBool() && !VersionChecker.isSupported(user.getAppVer())) {
                forwardHolder.statusView.setText(R.string.this_user_has_old_version);
                forwardHolder.statusView.setTypeface(forwardHolder.statusView.getTypeface(), Typeface.BOLD_ITALIC);
                forwardHolder.statusView.setTextColor(context.getResources().getColor(R.color.colorsecondary_text));
            } else {
                showStatus(forwardHolder, user);
            }
        } else {
            showStatus(forwardHolder, user);
        }


        forwardHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blocked user gets a Snackbar on the activity's content view, and the selection
                // is left unchanged.
                if (user.isBlocked()) {
                    Snackbar.make(activity.findViewById(android.R.id.content), R.string.user_is_blocked, Snackbar.LENGTH_SHORT)
                            .show();
                } else
                    toggleSelection(user, forwardHolder);
            }

        });

        // The icon is set from the shared list on every bind, since a recycled row may hold
        // another user's state.
        if (selectedUsers.contains(user))
            forwardHolder.selectedIcon.setVisibility(View.VISIBLE);
        else
            forwardHolder.selectedIcon.setVisibility(View.INVISIBLE);


        loadThumbnail(user, forwardHolder.photoView);


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_forward, parent, false);
        return new ForwardViewHolder(v);
    }

    public List<User> getSelectedUsers() {
        return selectedUsers;
    }

    /**
     * Disposes the adapter's CompositeDisposable, empties the shared selection and redraws every
     * row so that no check icon stays visible.
     */
    public void clearSelection() {
        disposables.dispose();
        selectedUsers.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public interface ForwardSelectionListener {
        void onSelectionChanged(User user, boolean selected);
    }
}
