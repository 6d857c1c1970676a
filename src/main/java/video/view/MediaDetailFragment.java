package video.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.devlomi.fireapp.model.realms.Message;
import com.two3four.R;

/**
 * One image page of the full-screen viewer: the message's file, fitted to the screen.
 */
public class MediaDetailFragment extends Fragment {
    private ImageView imageView;

    /**
     * The image's path goes into the arguments, so a recreated page shows it again.
     */
    public static MediaDetailFragment newInstance(Context context, Message message, int position, int mode) {
        MediaDetailFragment fragment = new MediaDetailFragment();
        Bundle args = new Bundle();
        args.putString("path", message.getLocalPath());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_detail, container, false);
        imageView = view.findViewById(R.id.image_view_detail);
        // Glide.with(this) ties the load to this fragment's lifecycle, so the load is cancelled
        // when the page is destroyed.
        Glide.with(this).load(requireArguments().getString("path")).into(imageView);
        return view;
    }

    /**
     * Null until onCreateView has run, and it stays null if the view was never created.
     */
    public View getImageView() {
        return imageView;
    }
}
