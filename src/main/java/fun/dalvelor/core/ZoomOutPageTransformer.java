package fun.dalvelor.core;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Shrinks and fades the pages beside the current one while the pager scrolls.
 */
public class ZoomOutPageTransformer implements ViewPager2.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(@NonNull View view, float position) {
        if (position < -1 || position > 1) {
            // Off screen on either side.
            view.setAlpha(0f);
            return;
        }
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
        float margin = view.getWidth() * (1 - scale) / 2;
        view.setTranslationX(position < 0 ? margin : -margin);
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
}
