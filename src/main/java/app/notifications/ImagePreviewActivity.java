/*
 * Shows an image passed as a byte array in the "mImagen" extra. The bytes are decoded into a
 * Bitmap and placed in a ZoomableImageView. onCreate creates the ErrorLogger before
 * super.onCreate, and Back closes the screen without a transition animation.
 */
package app.notifications;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.lumaticsoft.wimlow.R;
import com.lumaticsoft.wimlow.ZoomableImageView;

public class ImagePreviewActivity extends androidx.appcompat.app.AppCompatActivity  {
    private String screenName = "PantPreviewImagen";
    private ErrorLogger errorLogger;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            // Passing 0, 0 removes the exit animation for the activity that is closing.
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            errorLogger.logError(screenName, "onBackPressed", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            errorLogger = new ErrorLogger(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.pant_preview_imagen);
            // Cargar la imagen
            Bitmap bitmap = BitmapFactory.decodeByteArray(getIntent().getExtras().getByteArray("mImagen"), 0, getIntent().getExtras().getByteArray("mImagen").length);
            // decodeByteArray returns null when the bytes are not a decodable image. In that case
            // the view is left without a bitmap.
            if (bitmap != null) {
                ((ZoomableImageView) findViewById(R.id.imageViewPantPreviewImagen)).setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            errorLogger.logError(screenName, "onCreate", e);
        }
    }
}
