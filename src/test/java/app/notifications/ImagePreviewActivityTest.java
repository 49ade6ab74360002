/*
 * Opens ImagePreviewActivity with PNG bytes in the "mImagen" extra. It checks that the
 * ZoomableImageView shows the decoded bitmap at its original size and colour, scaled so its width
 * fills the view. It then feeds a two-finger pinch whose span grows from 200 to 300 px and expects
 * the x scale of the image matrix to rise above 1.2 times the fitted value.
 */
package app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import com.lumaticsoft.wimlow.R;
import com.lumaticsoft.wimlow.ZoomableImageView;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImagePreviewActivityTest {

    /**
     * MSCALE_X is the horizontal scale in the 3x3 matrix; with no rotation it is the zoom factor.
     */
    private static float scale(ZoomableImageView view) {
        float[] v = new float[9];
        view.getImageMatrix().getValues(v);
        return v[Matrix.MSCALE_X];
    }

    // Two fingers on one line, each half the span away from x 160.
    private static MotionEvent touch(long down, int action, float span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits span/2 left of 160 and pointer 1 span/2 right; for example, span 200
            // puts them at x 60 and x 260.
            coords[i].x = 160 + (i == 0 ? -span : span) / 2;
            coords[i].y = 150;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Every event shares the same down time, so together they form one gesture; after the
        // coords come metaState 0, buttonState 0, x and y precision 1, deviceId 0, edgeFlags 0,
        // source 0 and flags 0.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void showsTheBytesHandedInAndZoomsOnAPinch() {
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality of 100, so the red pixels survive exactly.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePreviewActivity.class);
        intent.putExtra("mImagen", png.toByteArray());

        ImagePreviewActivity activity = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
        // Decoding or fitting may be posted to the main looper, so the looper is drained before
        // the view is read.
        shadowOf(Looper.getMainLooper()).idle();
        ZoomableImageView view = activity.findViewById(R.id.imageViewPantPreviewImagen);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(20, shown.getHeight());
        assertEquals(Color.RED, shown.getPixel(3, 3));
        // Fitted: the 40 px wide picture fills the view's width.
        float fitted = scale(view);
        assertEquals(view.getWidth() / 40f, fitted, 0.01f);

        long down = SystemClock.uptimeMillis();
        // POINTER_DOWN with index 1 shifted into the action marks the second finger landing, which
        // starts the pinch at a span of 200 px.
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200));
        // Spans of 220, 240, 260, 280 and 300 px; a growing span is a zoom in, and the steps give
        // the detector several moves to track.
        for (float span = 220; span <= 300; span += 20) {
            view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, span));
        }
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300));
        // The span grew by a factor of 1.5 (from 200 to 300), so 1.2 is a loose lower bound on the
        // zoom.
        assertTrue("zoomed in: " + scale(view), scale(view) > fitted * 1.2f);
    }
}
