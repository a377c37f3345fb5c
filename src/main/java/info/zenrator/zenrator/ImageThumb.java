package info.zenrator.zenrator;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Shows photos scaled down to the view that holds them.
 */
public class ImageThumb {
    /**
     * Decodes the photo at path with the largest power-of-two step that keeps it at least as wide
     * as the view (the screen, before the view is laid out).
     */
    public static void fit(ImageView view, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
        options.inSampleSize = 1;
        // Example: a 4000 px photo for a 1080 px view gives 4000/2 = 2000 ≥ 1080, then 4000/4 =
        // 1000 < 1080, so the step is 2 and the bitmap is 2000 px wide.
        while (options.outWidth / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        view.setImageBitmap(BitmapFactory.decodeFile(path, options));
    }
}
