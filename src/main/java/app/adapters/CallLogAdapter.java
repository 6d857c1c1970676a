/*
 * Shows call-log entries as RecyclerView rows, drawing each entry's name or number, photo,
 * direction icon, time and selection state. Rows are read from filteredCalls. It starts as the
 * full collection, and filter swaps it for a name search from MessageDatabase or back to the full
 * list. Selection is held in a list owned by the caller, and the adapter only reads it while
 * binding, so the caller must redraw rows after changing it. Clicks, long presses and call-button
 * taps go to a CallActionListener, which may be null.
 */
package app.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.devlomi.fireapp.model.realms.FireCall;
import com.devlomi.fireapp.model.realms.User;
import com.devlomi.hidely.hidelyviews.HidelyImageView;
import com.two3four.R;

import de.hdodenhof.circleimageview.CircleImageView;

import app.transfer.MessageDatabase;
import app.transfer.TimeFormatter;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.util.List;

public class CallLogAdapter extends RealmRecyclerViewAdapter<FireCall, CallLogAdapter.CallViewHolder> {

    /**
     * The list that binding and the item count read; it is either allCalls or the last search
     * result.
     */
    private List<FireCall> filteredCalls;



    /**
     * The collection given to the constructor, kept so that an empty query can restore it.
     */
    private List<FireCall> allCalls;


    private CallActionListener actionListener;
    private Context context;
    /**
     * Owned by the caller and only read here, in bind.
     */
    private List<FireCall> selectedCalls;

    public CallLogAdapter(OrderedRealmCollection<FireCall> data, List<FireCall> selectedList, Context context, CallActionListener actionListener) {
        // autoUpdate is true, so the base adapter follows changes to the Realm collection.
        super(data, true);
        this.filteredCalls = data;
        this.allCalls = data;

        this.selectedCalls = selectedList;
        this.context = context;

        this.actionListener = actionListener;
    }


    /**
     * The query must be non-null, since trim is called on it. A query of only spaces such as "  "
     * counts as empty and restores the full list; any other text replaces the rows with the calls
     * matched by name.
     */
    public void filter(String username) {


        //make sure that the search query isn't empty
        if (!username.trim().isEmpty()) {
            filteredCalls = MessageDatabase.getInstance().getCallsByName(username);

        } else {
            filteredCalls = allCalls;
        }

        // Positions no longer map to the previous list, so every row is redrawn.
        notifyDataSetChanged();

    }


    class CallViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView profileImage;
        private TextView usernameView;
        private TextView timeView;
        private ImageView callTypeIcon;

        private ImageButton callButton;
        private HidelyImageView selectedIcon;

        public CallViewHolder(View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.profile_image);
            usernameView = itemView.findViewById(R.id.tv_username);
            timeView = itemView.findViewById(R.id.tv_call_time);
            callTypeIcon = itemView.findViewById(R.id.call_type);
            callButton = itemView.findViewById(R.id.btn_call);
            selectedIcon = itemView.findViewById(R.id.img_selected);

        }

        /**
         * Picks the arrow and its tint from the call type: type 1 gets the outgoing arrow in
         * green, type 2 the received arrow in green, and any other value the received arrow in
         * red. For example, type 3 takes the else branch, fails the type-2 check and is tinted
         * red.
         */
        private Drawable getCallIcon(int type) {

            Drawable iconDrawable = context.getResources().getDrawable(R.drawable.ic_call_received);
            Drawable outgoing = context.getResources().getDrawable(R.drawable.ic_call_made);

            if (type == 1) {
                // mutate gives this drawable its own state, so the tint does not spread to other
                // uses of the same resource.
                outgoing.mutate();
                DrawableCompat.setTintMode(outgoing, PorterDuff.Mode.SRC_IN);
                DrawableCompat.setTint(outgoing, context.getResources().getColor(R.color.colorGreen));


                return outgoing;
            } else {
                iconDrawable.mutate();

                DrawableCompat.setTintMode(iconDrawable, PorterDuff.Mode.SRC_IN);


                //every type other than 1 and 2 is tinted red
                if (type != 2) {
                    DrawableCompat.setTint(iconDrawable, context.getResources().getColor(R.color.red));

                } else {
                    DrawableCompat.setTint(iconDrawable, context.getResources().getColor(R.color.colorGreen));

                }

            }

            return iconDrawable;
        }

        /**
         * Every view is set on each call, in both branches of each choice, because the holder is
         * reused for other calls.
         */
        public void bind(FireCall call) {
            User user = call.getUser();

            // A call with no linked user shows its raw phone number in place of a name, and no
            // image (a recycled row's image is cleared).
            if (user != null) {
                usernameView.setText(user.getProperUserName());

                Glide.with(context).load(user.getThumbImg()).into(profileImage);
            } else {
                usernameView.setText(call.getPhoneNumber());
                Glide.with(context).clear(profileImage);
            }




            callTypeIcon.setImageDrawable(getCallIcon(call.getType()));
            callButton.setImageResource(call.isVideo() ? R.drawable.ic_videocam_blue : R.drawable.ic_phone_blue);

            String time = TimeFormatter.formatTime(call.getTimestamp());
            timeView.setText(time);


            // Background and check icon are set either way, so a recycled row does not keep a
            // previous selection.
            if (selectedCalls.contains(call)) {
                itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.item_selected_background_color));

                selectedIcon.setVisibility(View.VISIBLE);
            } else {
                itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.bgColor));

                selectedIcon.setVisibility(View.INVISIBLE);

            }


            // The check icon is passed along with the row so the listener can change it directly.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener != null) {
                        actionListener.onItemClick(selectedIcon, view, call);
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (actionListener != null) {
                        actionListener.onItemLongClick(selectedIcon, view, call);
                    }

                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });

            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener != null) {
                        actionListener.onCallButtonClick(view, call);
                    }
                }
            });


        }
    }

    @Override
    public void onBindViewHolder(CallViewHolder holder, int position) {
        // Positions index filteredCalls, matching getItemCount, so a filtered list is bound row by
        // row.
        final FireCall call = filteredCalls.get(position);
        holder.bind(call);
    }

    @Override
    public CallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_call, parent, false);
        return new CallViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return filteredCalls.size();
    }


    public interface CallActionListener {
        void onItemClick(HidelyImageView imgSelected, View container, FireCall call);

        void onItemLongClick(HidelyImageView imgSelected, View container, FireCall call);

        void onCallButtonClick(View v, FireCall call);
    }
}
