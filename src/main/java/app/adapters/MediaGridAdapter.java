/*
 * Shows a preview grid of a user's media messages, with an extra arrow cell at the end once there
 * are more than 13 items. Tapping an image cell opens that item in FullscreenActivity, and the
 * arrow opens MediaGalleryActivity for the same user. View type 0 means a media cell and 1 the
 * arrow, and getItemViewType, onCreateViewHolder and onBindViewHolder must agree on these values.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.devlomi.fireapp.activities.FullscreenActivity;
import com.devlomi.fireapp.activities.MediaGalleryActivity;
import com.devlomi.fireapp.model.realms.Message;
import com.devlomi.fireapp.model.realms.User;
import com.two3four.R;

import app.transfer.MessageTypes;

import java.util.List;

public class MediaGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    List<Message> items;
    User user;

    public MediaGridAdapter(Context context, List<Message> items, User user) {
        this.context = context;
        this.items = items;
        this.user = user;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any position before items.size() is a media cell; the arrow only exists at position
        // items.size().
        if (getItemViewType(position) == 0) {
            MediaViewHolder viewHolder = (MediaViewHolder) holder;

            final Message message = items.get(position);


            final String path = message.getLocalPath();
            final String messageId = message.getMessageId();


            // Images load from their local path, and videos load their thumbnail with a length
            // badge. videoInfoLayout is hidden for images because a recycled cell may have shown a
            // video.
            if (!message.isVideo()) {


                Glide.with(context).load(path).placeholder(R.drawable.image_placeholder).into(viewHolder.imageView);

                viewHolder.videoInfoLayout.setVisibility(View.GONE);

            } else {
                viewHolder.videoInfoLayout.setVisibility(View.VISIBLE);
                Glide.with(context).load(message.getThumbnail()).placeholder(R.drawable.image_placeholder).into(viewHolder.imageView);

                String videoLength = MessageTypes.formatDuration(message.getMediaDuration());
                viewHolder.videoLengthView.setText(videoLength);

            }


            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The uid comes from the user given to the constructor, which must be non-null
                    // by the time a cell is tapped.
                    Intent intent = new Intent(context, FullscreenActivity.class);
                    intent.putExtra("path", path);
                    intent.putExtra("uid", user.getUid());
                    intent.putExtra("messageId", messageId);
                    context.startActivity(intent);

                }
            });
        } else {
            ArrowViewHolder arrowViewHolder = (ArrowViewHolder) holder;

            arrowViewHolder.arrowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, MediaGalleryActivity.class);
                    // Only the uid is passed, so the full gallery finds the media for that user
                    // itself.
                    intent.putExtra("uid", user.getUid());
                    context.startActivity(intent);

                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_arrow, parent, false);
            return new ArrowViewHolder(v);
        } else {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_media, parent, false);
            return new MediaViewHolder(v);
        }
    }

    class MediaViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private RelativeLayout videoInfoLayout;
        private TextView videoLengthView;

        public MediaViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view_media);
            videoInfoLayout = itemView.findViewById(R.id.layout_video_info_gallery);
            videoLengthView = itemView.findViewById(R.id.tv_video_length);

        }
    }

    class ArrowViewHolder extends RecyclerView.ViewHolder {
        private ImageButton arrowButton;

        public ArrowViewHolder(View itemView) {
            super(itemView);
            arrowButton = itemView.findViewById(R.id.btn_arrow);
        }
    }

    @Override
    public int getItemCount() {
        //past 13 items an extra arrow row is appended at the end
        if (items.size() > 13) {
            // For example, 14 items give 15 rows, and position 14 is the arrow.
            return items.size() + 1;
        } else {
            return items.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The position one past the last message is the arrow. With 13 or fewer items,
        // getItemCount never reaches that position, so no arrow is bound.
        if (position == items.size()) {
            return 1;
        } else {
            return 0;
        }
    }
}
