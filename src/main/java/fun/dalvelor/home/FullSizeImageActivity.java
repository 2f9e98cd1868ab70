/*
 * Shows a swipeable full-screen gallery of images, given as one comma-separated string and opened
 * at a chosen index. onCreate splits the string into the urls array. The inner pager adapter reads
 * that array for both its page count and each page's URL, so urls must be set before the adapter
 * is attached. Each page is a MyFragment that loads its URL as a bitmap through Glide into a
 * zoomable image view. The back arrow behaves like the system back button.
 */
package fun.dalvelor.home;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import fun.dalvelor.R;
import fun.dalvelor.core.Utility;
import fun.dalvelor.core.ZoomImage;

public class FullSizeImageActivity extends AppCompatActivity {

    private String[] urls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_size_image);


        // get the comma separated urls
        String urlString = getIntent().getStringExtra("url");
        if (urlString == null) {
            // A missing "url" extra throws here rather than showing an empty pager.
            throw new AssertionError();
        }
        // Each comma-separated piece becomes one page, so "a.jpg,b.jpg" yields two pages.
        urls = urlString.split(",");

        // get the position
        int position = getIntent().getIntExtra("position", 0);

        ViewPager viewPager = findViewById(R.id.viewPager);
        ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(imagePagerAdapter);
        findViewById(R.id.imageViewBack).setOnClickListener(v -> onBackPressed());

        // This call comes after setAdapter, because the pager can move to an item only once it
        // knows the count. With no "position" extra, the pager starts at 0.
        viewPager.setCurrentItem(position);
    }

    public static class MyFragment extends Fragment {

        /**
         * The system re-creates fragments through this public no-argument constructor, which is
         * why newInstance passes the URL through the arguments Bundle rather than a constructor
         * parameter.
         */
        public MyFragment() {

        }

        public static MyFragment newInstance(String url) {

            Bundle bundle = new Bundle();
            MyFragment myFragment = new MyFragment();
            bundle.putString("url", url);
            myFragment.setArguments(bundle);
            return myFragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.adapter_full_image, container, false);

            if (getArguments() == null) {
                throw new AssertionError();
            }
            String url = getArguments().getString("url");

            ZoomImage imageView = view.findViewById(R.id.imageView);
            // The logo shows while the image loads and stays if the load fails.
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.logo).error(R.drawable.logo);
            if (getActivity() == null) {
                throw new AssertionError();
            }
            if (url == null) {
                throw new AssertionError();
            }
            // Loading into a CustomTarget instead of straight into the view hands the ZoomImage a
            // plain Bitmap through setImageBitmap. Glide.with(this) ties the request to this
            // fragment's lifecycle.
            Glide.with(this).
                    asBitmap()
                    .load(Utility.getGlideURL(url, getActivity()))
                    .apply(requestOptions).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    imageView.setImageBitmap(resource);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });

            return view;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    // viewpager adapter
    private class ImagePagerAdapter extends FragmentPagerAdapter {

        public ImagePagerAdapter(@NonNull FragmentManager fm) {
            // With this behaviour, only the page on screen is moved to the resumed state, while
            // neighbouring pages stay started. FragmentPagerAdapter keeps created fragments in the
            // manager, so getItem runs only when a page's fragment does not yet exist.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return urls.length;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return MyFragment.newInstance(urls[position]);
        }
    }
}
