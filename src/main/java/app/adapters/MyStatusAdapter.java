/*
 * Lists Status objects from a live Realm collection, showing each one's time, seen count, and
 * either its text on a coloured shape or its thumbnail. A row whose status is in the caller's
 * selectedStatuses list gets a light blue background and a visible selection mark. That list is
 * read on each bind, so the caller edits it and refreshes the row to change the look. Clicks and
 * long clicks go to the listener set through setOnStatusClickListener, together with the selection
 * image so the caller can show or hide it directly.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.devlomi.fireapp.model.realms.Status;
import com.devlomi.fireapp.views.TextViewWithShapeBackground;
import com.devlomi.hidely.hidelyviews.HidelyImageView;
import com.two3four.R;

import de.hdodenhof.circleimageview.CircleImageView;

import app.transfer.TimeFormatter;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.util.List;

//adapter for the status objects
    public class MyStatusAdapter extends RealmRecyclerViewAdapter<Status, MyStatusAdapter.MyStatusViewHolder> {

    private List<Status> statuses;
    /**
     * Reference to the caller's list, not a copy; membership is tested with contains on every
     * bind.
     */
    private List<Status> selectedStatuses;
    /**
     * Null until setOnStatusClickListener is called; until then taps are ignored.
     */
    private MyStatusClickListener listener;
    private Context context;

    public MyStatusAdapter(OrderedRealmCollection<Status> data, List<Status> selectedStatuses, Context context) {
        // true turns on auto-update, so Realm changes to data notify the list without manual
        // calls.
        super(data, true);
        // Same collection as the base adapter, so size and items read here follow those live
        // changes.
        this.statuses = data;
        this.selectedStatuses = selectedStatuses;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(@NonNull MyStatusViewHolder holder, int position) {
        holder.bind(statuses.get(position));

    }

    @NonNull
    @Override
    public MyStatusViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_my_status, parent, false);
        return new MyStatusViewHolder(view);
    }

    //set the listener
    public void setOnStatusClickListener(MyStatusClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return statuses.size();
    }

    public interface MyStatusClickListener {
        void onStatusClick(View view, HidelyImageView selectedImage, Status status);

        void onStatusLongClick(View view, HidelyImageView selectedImage, Status status);
    }

    class MyStatusViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView profileImage;
        private TextView timeText;
        private HidelyImageView selectedImage;
        private TextView seenCountText;
        private TextViewWithShapeBackground textStatus;


        public MyStatusViewHolder(View itemView) {
            super(itemView);

            profileImage = itemView.findViewById(R.id.profile_image);
            timeText = itemView.findViewById(R.id.tv_status_time);
            selectedImage = itemView.findViewById(R.id.img_selected);
            seenCountText = itemView.findViewById(R.id.tv_status_seen_count);
            textStatus = itemView.findViewById(R.id.tv_text_status);

        }


        public void bind(final Status status) {


            //if the item is selected
            //change its background
            if (selectedStatuses.contains(status)) {
                //change color of root view
                this.itemView.setBackgroundColor(context.getResources().getColor(R.color.light_blue));
                // INVISIBLE rather than GONE keeps the mark's space, so the row layout does not
                // shift when the selection changes.
                selectedImage.setVisibility(View.VISIBLE);
            } else {
                //set normal color

                this.itemView.setBackgroundColor(Color.WHITE);
                selectedImage.setVisibility(View.INVISIBLE);
            }

            //format the date of the status
            timeText.setText(TimeFormatter.getStatusTime(status.getTimestamp()));

            //set the seen count of this status
            seenCountText.setText(status.getSeenCount() + "");


            // Set on each bind so the captured status and selection view belong to the row now
            // shown.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) listener.onStatusClick(view, selectedImage, status);
                }
            });

            this.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (listener != null) listener.onStatusLongClick(view, selectedImage, status);
                    // Returning true consumes the long press, so no normal click follows it.
                    return true;
                }
            });

            // Only Status.TYPE_TEXT shows the text shape; every other type takes the image branch.
            if (status.getType() == Status.TYPE_TEXT) {
                textStatus.setVisibility(View.VISIBLE);
                profileImage.setVisibility(View.GONE);
                textStatus.setText(status.getTextStatus().getText());
                // Expects a string Color.parseColor accepts, such as "#RRGGBB"; any other value
                // makes it throw IllegalArgumentException here.
                textStatus.setShapeColor(Color.parseColor(status.getTextStatus().getBackgroundColor()));
            } else {
                textStatus.setVisibility(View.GONE);
                profileImage.setVisibility(View.VISIBLE);
                // Loads the status thumbnail into the round image, which is hidden while a text
                // status is shown.
                Glide.with(context).load(status.getThumbImg()).into(profileImage);
            }


        }
    }
}
