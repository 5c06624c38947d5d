/*
 * Shows one gallery photo full-screen. It picks the file name by the index_position extra and
 * loads the image through ImageCache.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/** The photo screen: the full photo of Gallery220445_photo_files at the "index_position" extra. */
public class Gallery220445_Content extends AndromoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery220445_activity_title);

        String[] photos = getResources().getStringArray(R.array.Gallery220445_photo_files);
        int position = getIntent().getIntExtra("index_position", 0);
        // An index outside the array leaves the photo view empty instead of throwing.
        if (position < 0 || position >= photos.length) {
            return;
        }
        // Loaded as the grid loads its thumbnails: at once from the cache, or shown when ready.
        String uri = "Gallery220445/gallery_1044462_911592_220445/" + photos[position];
        ImageView photo = (ImageView) findViewById(R.id.photo);
        // The tag records the uri being awaited. It is cleared below when the bitmap comes
        // straight from the cache.
        photo.setTag(uri);
        BitmapDrawable drawable = ImageCache.getInstance(this).loadBitmap(uri, new ThumbnailLoadListener(photo, uri));
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            photo.setTag(null);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_detail);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }
}
