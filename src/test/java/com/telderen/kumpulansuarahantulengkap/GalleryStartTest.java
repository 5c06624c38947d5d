/*
 * Launches Gallery220445 and checks that the grid's adapter has one item for each entry of the
 * photo index array.
 */
package com.telderen.kumpulansuarahantulengkap;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryStartTest {
    @Test
    public void startOpensGalleryWithOneCellPerPhoto() throws Exception {
        Gallery220445 gallery = (Gallery220445) AppHost.launch("Gallery220445", null).get();
        RecyclerView grid = gallery.findViewById(R.id.recycler);
        int photos = gallery.getResources().getStringArray(R.array.Gallery220445_photo_index_files).length;
        assertEquals(photos, grid.getAdapter().getItemCount());
        // The child count matching as well means every cell is laid out at launch, with none left
        // off-screen.
        assertEquals(photos, grid.getChildCount());
    }
}
