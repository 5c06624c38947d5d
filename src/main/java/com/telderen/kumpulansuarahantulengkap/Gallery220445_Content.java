package com.telderen.kumpulansuarahantulengkap;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/** The photo screen: the full photo of Gallery220445_photo_files at the "index_position" extra. */
public class Gallery220445_Content extends AndromoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery220445_activity_title);

        String[] photos = getResources().getStringArray(R.array.Gallery220445_photo_files);
        int position = getIntent().getIntExtra("index_position", 0);
        if (position < 0 || position >= photos.length) {
            return;
        }
        InputStream in = null;
        try {
            in = getAssets().open("Gallery220445/gallery_1044462_911592_220445/" + photos[position]);
            ((ImageView) findViewById(R.id.photo)).setImageDrawable(Drawable.createFromStream(in, photos[position]));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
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
