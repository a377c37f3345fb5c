/*
 * Builds tinted map-marker icons from a drawable. getMarker copies and tints the source, then
 * renders the copy into a bitmap at half its intrinsic size, wrapped as a Maps BitmapDescriptor.
 */
package info.zenrator.zenrator.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class IconDrawer {
    private static final String TAG = "IconDrawer";

    /**
     * The bitmap and the drawable bounds use the same halved size, so the image fills the bitmap;
     * for example, a 96 x 128 drawable becomes a 48 x 64 icon.
     */
    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(Math.round(drawable.getIntrinsicWidth() * 0.5F), Math.round(drawable.getIntrinsicHeight() * 0.5F), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        Log.d(TAG, "getMarkerIconFromDrawable: "+drawable.getIntrinsicWidth()+" x "+drawable.getIntrinsicHeight());
        drawable.setBounds(0, 0, Math.round(drawable.getIntrinsicWidth() * 0.5F), Math.round(drawable.getIntrinsicHeight() * 0.5F));
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public BitmapDescriptor getMarker(Drawable src, int color) {
        // mutate() on a new copy keeps the color filter from changing other drawables that share
        // the source's constant state. SRC_ATOP tints only the pixels the drawable already covers.
        Drawable markerDrawable = src.getConstantState().newDrawable().mutate();
        markerDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        BitmapDescriptor result = getMarkerIconFromDrawable(markerDrawable);
        return result;
    }
}
