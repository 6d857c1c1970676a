/*
 * Shows a chat's images and videos as a grid in MediaGalleryActivity, with a multi-select mode.
 * The mode's on/off state lives in the activity, and the chosen messages live here in
 * selectedItems. A long press starts the mode, first selecting the pressed item if the mode was
 * off. In the mode, taps toggle items, and removing the last one exits the mode. Outside it, a tap
 * opens the item in FullscreenActivity. The context must be a MediaGalleryActivity, since the
 * constructor casts it.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.devlomi.fireapp.activities.FullscreenActivity;
import com.devlomi.fireapp.activities.MediaGalleryActivity;
import com.devlomi.fireapp.model.realms.Message;
import com.two3four.R;

import app.transfer.MessageDatabase;
import app.transfer.MessageTypes;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Chosen messages in the order picked; the activity is sent the list's size after each change.
     */
    List<Message> selectedItems = new ArrayList<>();
    Context context;
    MediaGalleryActivity activity;
    List<Message> items;

    public GalleryAdapter(Context context, List<Message> items) {
        this.context = context;
        this.items = items;
        activity = (MediaGalleryActivity) context;
    }

    private Drawable getOverlayDrawable() {
        return ContextCompat.getDrawable(context, R.drawable.check_image_overlay);
    }

    private boolean isSelectionMode() {
        return activity.isInSelectionMode();
    }

    private void selectItem(FrameLayout frameLayout, Message message) {
        selectedItems.add(message);
        setOverlay(frameLayout, true);
        activity.updateSelectedCount(selectedItems.size());
    }

    private void deselectItem(FrameLayout frameLayout, Message message) {
        setOverlay(frameLayout, false);
        selectedItems.remove(message);
        activity.updateSelectedCount(selectedItems.size());
        // Deselecting the last item also ends selection mode in the activity.
        if (selectedItems.isEmpty()) {
            activity.exitSelectionMode();
        }
    }

    private void updateOverlay(GalleryViewHolder holder, Message message) {
        boolean isSelected = selectedItems.contains(message);
        setOverlay(holder.frameLayout, isSelected);
    }

    private void setOverlay(FrameLayout frameLayout, boolean show) {
        // Drawing the check overlay as the frame's foreground covers the thumbnail without
        // changing the layout; null removes it.
        frameLayout.setForeground(show ? getOverlayDrawable() : null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GalleryViewHolder viewHolder = (GalleryViewHolder) holder;

        final Message message = items.get(position);


        final String path = message.getLocalPath();
        final String messageId = message.getMessageId();

        // The overlay is set from selectedItems on each bind so that recycled cells match their
        // message.
        updateOverlay(viewHolder, message);

        // Images load from their local path. Videos load their thumbnail and show the length badge
        // with the formatted duration; the badge is hidden again for images because a recycled
        // cell may have shown a video.
        if (!message.isVideo()) {


            Glide.with(context).load(path).placeholder(R.drawable.image_placeholder).into(viewHolder.imageView);

            viewHolder.videoInfoLayout.setVisibility(View.GONE);

        } else {
            viewHolder.videoInfoLayout.setVisibility(View.VISIBLE);
            Glide.with(context).load(message.getThumbnail()).placeholder(R.drawable.image_placeholder).into(viewHolder.imageView);

            String videoLength = MessageTypes.formatDuration(message.getMediaDuration());
            viewHolder.videoLengthView.setText(videoLength);

        }


        viewHolder.frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isSelectionMode()) {
                    if (!selectedItems.contains(message))
                        selectItem((FrameLayout) view, message);
                    else
                        deselectItem((FrameLayout) view, message);
                } else {
                    Intent intent = new Intent(context, FullscreenActivity.class);
                    intent.putExtra("path", path);
                    // The viewer receives the local path, the chat user's uid taken from the
                    // activity, and the message id.
                    intent.putExtra("uid", activity.getChatUser().getUid());
                    intent.putExtra("messageId", messageId);
                    context.startActivity(intent);
                }

            }
        });

        viewHolder.frameLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Selects only when the mode is off, so a long press inside the mode never adds a
                // duplicate; enterSelectionMode is then called either way.
                if (!isSelectionMode())
                    selectItem((FrameLayout) view, message);

                activity.enterSelectionMode();

                return true;
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_gallery, parent, false);

        return new GalleryViewHolder(v);
    }

    /**
     * Deletes each selected message through MessageDatabase, then empties the selection. Neither
     * the count nor the rows are redrawn here.
     */
    public void deleteSelected(boolean deleteRelatedFile) {
        for (Message item : selectedItems) {
            MessageDatabase.getInstance().deleteMessage(item.getChatId(), item.getMessageId(), deleteRelatedFile);
        }

        selectedItems.clear();
    }

    /**
     * Redrawing every row lets updateOverlay remove the overlays now that the list is empty.
     */
    public void clearSelection() {
        selectedItems.clear();

        notifyDataSetChanged();
    }

    public List<Message> getSelectedItems() {
        return selectedItems;
    }

    class GalleryViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private RelativeLayout videoInfoLayout;
        private TextView videoLengthView;
        private FrameLayout frameLayout;

        public GalleryViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view_gallery);
            videoInfoLayout = itemView.findViewById(R.id.layout_video_info_gallery);
            videoLengthView = itemView.findViewById(R.id.tv_video_length);
            frameLayout = itemView.findViewById(R.id.frame_layout);


        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
