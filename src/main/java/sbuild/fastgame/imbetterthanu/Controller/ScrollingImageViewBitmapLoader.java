package sbuild.fastgame.imbetterthanu.Controller;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * This interface is used to load bitmap for image view
 */
public interface ScrollingImageViewBitmapLoader {

    /**
     * Load bitmap
     *
     * @param context  Calling context
     * @param position Position of bitmap in the set of bitmaps
     *
     * @return Bitmap object
     */
    Bitmap loadBitmap(Context context, int position);
}
