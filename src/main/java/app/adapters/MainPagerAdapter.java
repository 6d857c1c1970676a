/*
 * Supplies the three main tabs: chat list at position 0, statuses at 1 and calls at 2, each
 * created fresh by getItem. FragmentPagerAdapter only calls getItem when the manager holds no
 * fragment for that position yet.
 */
package app.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import calls.CallsFragment;
import chatlist.ChatListFragment;
import status.StatusFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
    /**
     * Must match the cases handled in getItem, currently 0 to 2.
     */
    private int pageCount = 3;

    public MainPagerAdapter(FragmentManager fm, int behavior) {
        super(fm, behavior);
    }


    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                return new ChatListFragment();
            case 1:
                return new StatusFragment();
            case 2:
                return new CallsFragment();

        }

        // Any position outside 0 to 2 ends here, for example if pageCount grows without a matching
        // case.
        throw new IllegalStateException("Not implemented Fragment exception");
    }

}
