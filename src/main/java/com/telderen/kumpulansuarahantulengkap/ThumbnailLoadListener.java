/*
 * Ties one asynchronous thumbnail load to the view that asked for it, using the view's tag to mark
 * which uri the view still waits for.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/** Shows a loaded thumbnail, unless the view has been recycled for another image meanwhile. */
public class ThumbnailLoadListener implements ImageCache.LoadListener {
    private final ImageView imageView;
    private final String uri;

    public ThumbnailLoadListener(ImageView imageView, String uri) {
        this.imageView = imageView;
        this.uri = uri;
    }

    @Override
    public void onBitmapLoaded(String assetPath, BitmapDrawable drawable) {
        // The image is shown only while the tag still equals this uri. The tag is cleared
        // afterwards, even when the load failed, so later results for this uri are ignored.
        if (uri.equals(imageView.getTag())) {
            if (drawable != null) {
                imageView.setImageDrawable(drawable);
            }
            imageView.setTag(null);
        }
    }
}
