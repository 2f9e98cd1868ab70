package fun.dalvelor.core;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that zooms with a pinch, from its fitted size up to five times, about the
 * fingers' focus.
 */
public class ZoomImage extends AppCompatImageView {
    private static final float MAX_SCALE = 5f;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleGestureDetector;
    private float scale = 1f;

    public ZoomImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The first pinch starts from the fitted picture the layout's scale type drew.
                if (getScaleType() != ScaleType.MATRIX) {
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                float factor = Math.max(1f, Math.min(scale * detector.getScaleFactor(), MAX_SCALE)) / scale;
                scale *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        return true;
    }
}
