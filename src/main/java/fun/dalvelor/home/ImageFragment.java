/*
 * Shows one slider image and reports taps on it with the image's index. newInstance stores the
 * image and the index in the arguments, onCreateView reads them and wires the tap, and onResume
 * loads the image with Glide.
 */
package fun.dalvelor.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import fun.dalvelor.R;
import fun.dalvelor.core.Utility;

public class ImageFragment extends Fragment {

    public static ImageFragment newInstance(String image, int position) {

        Bundle bundle = new Bundle();
        ImageFragment imageFragment = new ImageFragment();
        // These values are stored with putSerializable but read back with getString and getInt.
        // That works because the keys hold a String and a boxed int.
        bundle.putSerializable("general_key", image);
        bundle.putSerializable("general_key2", position);
        imageFragment.setArguments(bundle);

        return imageFragment;
    }

    private Context context;
    private ImagePagerAdapter.OnImageClick onImageClick;
    private String image;
    private ImageView imageView;
    private int position;

    /**
     * Set by the adapter. A fragment that the system re-creates takes its host activity instead,
     * in onAttach.
     */
    public void setOnImageClick(ImagePagerAdapter.OnImageClick onImageClick) {
        this.onImageClick = onImageClick;
    }

    public ImageFragment() {

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // A listener the adapter set before attach is kept; only when none was set does a host
        // that implements OnImageClick take over.
        if (onImageClick == null && context instanceof ImagePagerAdapter.OnImageClick) {
            onImageClick = (ImagePagerAdapter.OnImageClick) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, container, false);

        if (getArguments() == null) {
            throw new AssertionError();
        }
        image = getArguments().getString("general_key");
        position = getArguments().getInt("general_key2", 0);

        imageView = view.findViewById(R.id.imageView);
        // A tap when neither the adapter nor the host supplied a listener throws a
        // NullPointerException.
        imageView.setOnClickListener(v -> onImageClick.onClickImage(position));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (image == null) {
            throw new AssertionError();
        }
        // Loading in onResume repeats the request each time the page resumes, using the context
        // saved in onAttach. The slider drawable shows while the image loads and stays if the load
        // fails.
        Glide.with(context)
                .load(Utility.getGlideURL(image, context))
                .placeholder(R.drawable.slider)
                .error(R.drawable.slider)
                .into(imageView);
    }
}
