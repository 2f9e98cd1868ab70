/*
 * Supplies the dashboard pager with its four pages. It builds a new fragment whenever the pager
 * asks for a position. getItemCount fixes how many positions are asked for.
 */
package fun.dalvelor;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import fun.dalvelor.home.HomeFragment;
import fun.dalvelor.home.SearchFragment;
import fun.dalvelor.more.MoreFragment;
import fun.dalvelor.win.WinFragment;

/**
 * The dashboard's four pages, in the bottom navigation's order: Home, Search, Win, More.
 */
public class MainPagerAdapter extends FragmentStateAdapter {

    public MainPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Positions 1 to 3 give Search, Win and More. Position 0 and any other value fall to the
        // default, so an unexpected position still gets the Home page.
        switch (position) {
            case 1:
                return new SearchFragment();
            case 2:
                return new WinFragment();
            case 3:
                return new MoreFragment();
            default:
                return new HomeFragment();
        }
    }

    @Override
    public int getItemCount() {
        // This must match the switch. A count above 4 with no new case would show extra Home
        // pages.
        return 4;
    }
}
