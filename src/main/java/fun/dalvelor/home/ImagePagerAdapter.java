/*
 * Feeds a ViewPager2 with one ImageFragment per image string, in list order. Each fragment gets
 * its index and the shared OnImageClick listener, so a tap reports which image was touched.
 */
package fun.dalvelor.home;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

class ImagePagerAdapter extends FragmentStateAdapter {

    /**
     * The list is read by index on each createFragment, so later changes to it reach the pager
     * only after a notify call.
     */
    private final List<String> images;

    public interface OnImageClick {
        void onClickImage(int position);
    }

    private final OnImageClick onImageClick;

    public ImagePagerAdapter(@NonNull FragmentActivity fragmentActivity, OnImageClick onImageClick, List<String> images) {
        super(fragmentActivity);
        this.images = images;
        this.onImageClick = onImageClick;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        ImageFragment imageFragment = ImageFragment.newInstance(images.get(position), position);
        imageFragment.setOnImageClick(onImageClick);
        return imageFragment;
    }

    @Override
    public int getItemCount() {
        return images.size();
    }
}
