/*
 * Lists users with their statuses from a live Realm collection, one row per UserStatuses. A row
 * shows the user's name, the time of the last filtered status, and a ring split into one portion
 * per filtered status, each coloured as seen or not seen. Its picture is the last status's text on
 * its colour and font, that status's thumbnail, or the user's own thumbnail when there are no
 * statuses. filter switches the shown list between the original collection and a search result
 * from MessageDatabase, then redraws every row.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.devlomi.circularstatusview.CircularStatusView;
import com.devlomi.fireapp.model.realms.Status;
import com.devlomi.fireapp.model.realms.TextStatus;
import com.devlomi.fireapp.model.realms.User;
import com.devlomi.fireapp.model.realms.UserStatuses;
import com.devlomi.fireapp.views.TextViewWithShapeBackground;
import com.two3four.R;

import de.hdodenhof.circleimageview.CircleImageView;

import app.transfer.AssetFonts;
import app.transfer.MessageDatabase;
import app.transfer.Prefs;
import app.transfer.TimeFormatter;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.util.List;

//adapter for the users' status objects
    public class StatusListAdapter extends RealmRecyclerViewAdapter<UserStatuses, StatusListAdapter.UserStatusViewHolder> {

    /**
     * The list now shown: either allStatuses or the latest search result.
     */
    private List<UserStatuses> statuses;
    /**
     * The constructor's collection, kept so a blank filter can return to it.
     */
    private List<UserStatuses> allStatuses;
    private UserStatusClickListener listener;
    private Context context;

    public StatusListAdapter(OrderedRealmCollection<UserStatuses> data, boolean autoUpdate, Context context, UserStatusClickListener listener) {
        // The base adapter keeps data, so auto-update notices come from the unfiltered collection
        // even while a search result is shown.
        super(data, autoUpdate);
        this.statuses = data;
        this.allStatuses = data;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull UserStatusViewHolder holder, int position) {
        holder.bind(statuses.get(position));
    }

    @NonNull
    @Override
    public UserStatusViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_status, parent, false);
        return new UserStatusViewHolder(view);
    }

    /**
     * Only fonts that AssetFonts reports as available are loaded, from the assets folder under
     * "fonts/". For any other name the view keeps its current typeface.
     */
    private void applyFont(TextView textView, String fontName) {
        if (AssetFonts.isFontAvailable(fontName)) {
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
            textView.setTypeface(font);
        }
    }

    @Override
    public int getItemCount() {
        return statuses.size();
    }

    //filter results
    public void filter(String name) {

        // name must not be null. A blank or whitespace-only name such as "  " restores the full
        // list instead of searching.
        if (name.trim().isEmpty()) {
            statuses = allStatuses;
        } else {
            statuses = MessageDatabase.getInstance().searchStatuses(name);
        }


        // Refreshes the whole list, since a search can replace every item.
        notifyDataSetChanged();

    }

    //listener for status clicks
    public interface UserStatusClickListener {

        void onStatusClick(View view, UserStatuses userStatuses);
    }

    class UserStatusViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView profileImage;
        private TextView usernameText;
        private TextView timeText;
        private CircularStatusView statusView;
        private TextViewWithShapeBackground textStatus;

        public UserStatusViewHolder(View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.profile_image);
            usernameText = itemView.findViewById(R.id.tv_username);
            timeText = itemView.findViewById(R.id.tv_last_status_time);
            statusView = itemView.findViewById(R.id.circular_status_view);
            textStatus = itemView.findViewById(R.id.tv_text_status);
        }

        /**
         * Portion i takes the colour of status i, so the portion count must already equal the list
         * size. For three statuses that are seen, unseen and seen, portions 0 and 2 get the seen
         * colour and portion 1 the not-seen colour.
         */
        private void setPortionColors(OrderedRealmCollection<Status> statusesList) {

            for (int i = 0; i < statusesList.size(); i++) {

                Status status = statusesList.get(i);

                int color;
                if (status.isSeen()) {
                    color = context.getResources().getColor(R.color.status_seen_color);

                } else {
                    color = context.getResources().getColor(R.color.status_not_seen_color);
                }

                //apply the color to the portion that represents this status to indicate whether it is seen or not
                statusView.setPortionColorForIndex(i, color);
            }
        }

        /**
         * Called in every branch that does not show text, so a recycled row does not keep the
         * previous row's text or colour.
         */
        private void clearTextStatus() {
            //clear the text status view
            textStatus.setText("");
            textStatus.setShapeColor(Color.BLACK);
        }



        /**
         * Holders are reused, so each branch sets the time, ring, visibilities and text view
         * again.
         */
        public void bind(final UserStatuses userStatuses) {
            User user = userStatuses.getUser();

            //fall back to the default user if there is none
            if (user == null)
                user = Prefs.getCurrentUser();

            //set the name of the user
            usernameText.setText(user.getProperUserName());

            // The count, the colours and the last status all come from the filtered statuses, not
            // from all of the user's statuses.
            OrderedRealmCollection<Status> filteredStatuses = userStatuses.getFilteredStatuses();
            //if this user has any statuses
            if (!filteredStatuses.isEmpty()) {

                //get last status of the user
                Status lastStatus = filteredStatuses.last();

                //set the time of the last status of this user
                timeText.setText(TimeFormatter.getStatusTime(lastStatus.getTimestamp()));

                //set the portions count of the full circle
                statusView.setPortionsCount(filteredStatuses.size());


                //if all statuses are seen

                if (userStatuses.isAreAllSeen()) {
                    //color all portions to seen color
                    statusView.setPortionsColor(context.getResources().getColor(R.color.status_seen_color));
                } else {

                    // Colours each portion separately only when not all statuses are seen;
                    // otherwise one call paints the whole ring.
                    this.setPortionColors(filteredStatuses);
                }




                if (lastStatus.getType() == Status.TYPE_TEXT) {
                    textStatus.setVisibility(View.VISIBLE);
                    profileImage.setVisibility(View.GONE);
                    // May be null, in which case the text and colour are reset instead.
                    TextStatus textStatusMeta = lastStatus.getTextStatus();
                    if (textStatusMeta != null) {
                        textStatus.setText(textStatusMeta.getText());
                        // Any exception from a null or malformed colour string falls back to black
                        // instead of ending the bind.
                        try {
                            String bgColor = textStatusMeta.getBackgroundColor();
                            textStatus.setShapeColor(Color.parseColor(bgColor));
                        } catch (Exception e) {
                            textStatus.setShapeColor(Color.BLACK);
                        }
                        applyFont(textStatus, textStatusMeta.getFontName());
                    } else {
                        clearTextStatus();
                    }
                } else {
                    textStatus.setVisibility(View.GONE);
                    profileImage.setVisibility(View.VISIBLE);
                    Glide.with(context).load(lastStatus.getThumbImg()).into(profileImage);
                    // Clears the text even though the view is hidden, so a later text status
                    // starts empty.
                    clearTextStatus();
                }


            } else {
                //no statuses, show the user's thumb image
                timeText.setText("");
                // Zero portions leaves an empty ring for a user with no filtered statuses.
                statusView.setPortionsCount(0);
                textStatus.setVisibility(View.GONE);
                profileImage.setVisibility(View.VISIBLE);
                // Uses the thumbnail of the row's user, or of the fallback current user.
                Glide.with(context).load(user.getThumbImg()).into(profileImage);

                //clear the text status
                clearTextStatus();
            }


            // Set on each bind so a click reports the UserStatuses now shown.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) listener.onStatusClick(view, userStatuses);
                }
            });

        }
    }
}
