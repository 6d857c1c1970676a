/*
 * Pages through media messages, creating a VideoFragment for video items and a MediaDetailFragment
 * for all others. It remembers which fragment is in front so that getCurrentView can return the
 * shown image's view. Returning POSITION_NONE makes the pager rebuild every page whenever the data
 * set changes.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.devlomi.fireapp.model.realms.Message;

import video.view.MediaDetailFragment;
import video.view.VideoFragment;

import java.util.List;

public class MediaPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;
    private List<Message> items;
    private int mode;
    VideoFragment videoFragment;
    MediaDetailFragment imageFragment;

    public MediaPagerAdapter(FragmentManager fm, Context context, List<Message> items, int mode) {
        super(fm);
        this.context = context;
        this.items = items;
        this.mode = mode;

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }


    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // An image page clears videoFragment so getCurrentView stops returning null; a video page
        // leaves imageFragment pointing at the last image shown.
        super.setPrimaryItem(container, position, object);

        Message item = items.get(position);

        if (item.isVideo()) {
            videoFragment = (VideoFragment) object;
        } else {
            imageFragment = (MediaDetailFragment) object;
            videoFragment = null;
        }

    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;

        Message item = items.get(position);

        if (item.isVideo())
            fragment = VideoFragment.newInstance(context, items.get(position));
        else
            fragment = MediaDetailFragment.newInstance(context, items.get(position), position, mode);


        return fragment;
    }


    /**
     * Returns null while a video page is in front; otherwise imageFragment must already have been
     * set by setPrimaryItem.
     */
    public View getCurrentView() {
        if (videoFragment != null) {
            return null;
        } else {

            return imageFragment.getImageView();
        }

    }

}
