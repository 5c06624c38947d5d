/*
 * Tests the Gallery220445 photo grid as launched: its thumbnails, tapping through to
 * Gallery220445_Content, and the share and wallpaper actions of the long-press menu. Each test
 * starts from an emptied ImageCache and a LegacyMediaStore registered under the MediaStore
 * authority, so a saved wallpaper is recorded with its file path. Results are read from
 * Robolectric shadows: started activities, dialogs, broadcasts, toasts, permission requests and
 * the wallpaper manager. Images are compared by the top-left pixel of a bitmap, so photos are told
 * apart by that one pixel.
 */
package com.telderen.kumpulansuarahantulengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The jobs of the photo grid, through the screen as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Asset folder that holds the thumbnails and photos the screen shows.
     */
    private static final String FOLDER = "Gallery220445/gallery_1044462_911592_220445/";
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * The uri LegacyMediaStore hands back for its first insert: inserted.size() is 1 at that
     * point, giving .../1.
     */
    private static final Uri MEDIA_URI = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");

    /**
     * The device's MediaStore as an app of target 28 with the storage permission sees it: it takes
     * the file's path in _data (Robolectric's own MediaStore is the one of scoped storage).
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * The values of every insert, in order, for the tests to inspect.
         */
        final List<ContentValues> inserted = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // An empty cursor with the asked-for columns, so every lookup finds no row.
            return new MatrixCursor(projection);
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // Numbers each row by the count so far, so the first insert answers with MEDIA_URI.
            return Uri.withAppendedPath(uri, String.valueOf(inserted.size()));
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Gallery220445 gallery;
    private RecyclerView grid;
    private LegacyMediaStore mediaStore;

    @Before
    public void launch() throws Exception {
        // The image cache is a process-wide singleton: start each test with an empty one.
        ReflectionHelpers.setStaticField(ImageCache.class, "instance", null);
        // Registered under MediaStore.AUTHORITY, it takes MediaStore calls in place of
        // Robolectric's own provider.
        mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        gallery = (Gallery220445) AppHost.launch("Gallery220445", null).get();
        grid = gallery.findViewById(R.id.recycler);
    }

    @Test
    public void cellsShowTheirThumbnails() throws Exception {
        // 320 px wide display: tiles of min(320, 470) / 3 = 106 px, 3 columns rounded up to 4.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertTrue(grid.getItemDecorationAt(0) instanceof GridSpacingDecoration);
        String[] thumbs = gallery.getResources().getStringArray(R.array.Gallery220445_photo_index_files);
        for (int i = 0; i < thumbs.length; i++) {
            // Cells are the grid's children in adapter order, so child i shows thumbs[i].
            ImageView thumbnail = grid.getChildAt(i).findViewById(R.id.thumbnail);
            // ImageCache decodes on a background thread and hands the bitmap over on the main one.
            for (int wait = 0; wait < 500 && thumbnail.getTag() != null; wait++) {
                // Up to 500 rounds of 10 ms, 5 s in all; a cleared tag is taken to mean the bitmap
                // has been set.
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(colour(FOLDER + thumbs[i]), colour(thumbnail));
        }
    }

    @Test
    public void tapOpensThePhotoScreenAtThatPhoto() throws Exception {
        grid.getChildAt(2).performClick();
        Intent detail = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery220445_Content.class.getName(), detail.getComponent().getClassName());
        // Position 2 is the third photo, so the detail screen should show photo_3.png, because the
        // file names count from 1.
        assertEquals(2, detail.getIntExtra("index_position", -1));
        // Starts the detail screen with the very intent the grid sent.
        Gallery220445_Content content = Robolectric.buildActivity(Gallery220445_Content.class, detail).setup().get();
        ImageView photo = content.findViewById(R.id.photo);
        // The detail screen loads its photo the same way, so the same tag wait applies.
        for (int wait = 0; wait < 500 && photo.getTag() != null; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(colour(FOLDER + "photo_3.png"), colour(photo));
        // AspectRatioImageView (adjust="width|height") fits the 320x480 photo inside the screen.
        View frame = (View) photo.getParent();
        assertEquals(frame.getHeight(), photo.getHeight());
        // The width is the height times 320/480, in integers: a 450 px frame gives 300 px.
        assertEquals(frame.getHeight() * 2 / 3, photo.getWidth());
    }

    @Test
    public void aPhotoViewRelativeToAViewThatIsNotAboveItKeepsItsSpace() {
        // With relativeTo set to @id/photo and widthRatio 0.5, an exact 100 px spec must still
        // yield 100, not 50.
        AspectRatioImageView view = new AspectRatioImageView(gallery, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.relativeTo, "@id/photo").addAttribute(R.attr.widthRatio, "0.5").build());
        gallery.addContentView(view, new ViewGroup.LayoutParams(100, 100));
        int exactly100 = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        view.measure(exactly100, exactly100);
        assertEquals(100, view.getMeasuredWidth());
    }

    @Test
    public void longPressOffersWallpaperAndShare() {
        // The second cell, photo_2.png.
        AlertDialog menu = longPress(1);
        assertEquals("Photo", shadowOf(menu).getTitle().toString());
        MenuItem wallpaper = item(menu, 0);
        MenuItem share = item(menu, 1);
        // The group and item ids are checked as well as the titles.
        assertEquals(1, wallpaper.getGroupId());
        assertEquals("Set as wallpaper", wallpaper.getTitle().toString());
        assertEquals(3, share.getGroupId());
        assertEquals("Share", share.getTitle().toString());
        assertEquals(1, share.getItemId());
    }

    @Test
    public void shareSendsThePhotoThroughTheAssetProvider() throws Exception {
        // Item 1 is Share.
        shadowOf(longPress(1)).clickOnItem(1);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The uri is the provider's authority followed by the asset path.
        assertEquals("content://com.telderen.kumpulansuarahantulengkap.provider.FileAssetProvider/" + FOLDER + "photo_2.png",
                stream.toString());
        assertEquals("image/png", gallery.getContentResolver().getType(stream));
        // Reading through the provider yields the asset's own bytes.
        assertArrayEquals(AppHost.read(gallery.getAssets().open(FOLDER + "photo_2.png")),
                AppHost.read(gallery.getContentResolver().openInputStream(stream)));
    }

    @Test
    public void wallpaperWithPermissionSavesACopyAndOffersSetAs() throws Exception {
        // The permission is already held, so no rationale or request comes first.
        shadowOf(gallery.getApplication()).grantPermissions(WRITE);
        // Item 0 is Set as wallpaper, on the first cell, photo_1.png.
        shadowOf(longPress(0)).clickOnItem(0);

        File copy = new File(pictures(), "wallpaper.png");
        // The copy's path goes into the _data column of the inserted row.
        assertEquals(copy.getPath(), mediaStore.inserted.get(0).getAsString(MediaStore.Images.Media.DATA));
        assertArrayEquals(AppHost.read(gallery.getAssets().open(FOLDER + "photo_1.png")), AppHost.read(new FileInputStream(copy)));
        // The first global broadcast asks the media scanner to scan the copy.
        Intent scan = shadowOf(gallery.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(copy.getPath(), scan.getData().getPath());
        // The chooser targets MEDIA_URI because that is the row LegacyMediaStore created.
        assertSetAsChooser(MEDIA_URI);
    }

    @Test
    public void wallpaperAsksForThePermissionAndResumesOnGrant() throws Exception {
        // Makes the screen show its own rationale dialog before asking.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);

        shadowOf(longPress(0)).clickOnItem(0);
        // Declining closes the dialog without any permission request.
        rationale().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(gallery).getLastRequestedPermission());

        shadowOf(longPress(0)).clickOnItem(0);
        rationale().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting requests the storage permission with request code 2.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] { WRITE }, shadowOf(gallery).getLastRequestedPermission().requestedPermissions);
        // Robolectric records the request as a started ACTION_REQUEST_PERMISSIONS activity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(gallery).getNextStartedActivity().getAction());

        // A denial starts nothing and saves no copy.
        gallery.onRequestPermissionsResult(2, new String[] { WRITE }, new int[] { PackageManager.PERMISSION_DENIED });
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertFalse(new File(pictures(), "wallpaper.png").exists());

        shadowOf(gallery.getApplication()).grantPermissions(WRITE);
        // Once the permission is granted, the same callback carries on to the save and the Set as
        // chooser.
        gallery.onRequestPermissionsResult(2, new String[] { WRITE }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertSetAsChooser(MEDIA_URI);
    }

    @Test
    public void wallpaperSetDirectlyToastsWhenTheSystemReportsTheChange() throws Exception {
        shadowOf(gallery.getApplication()).grantPermissions(WRITE);
        // No app takes the "set as" chooser: the screen sets the wallpaper itself.
        shadowOf(gallery.getApplication()).checkActivities(true);
        // A change reported before any wallpaper was set must not show a toast.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());

        shadowOf(longPress(0)).clickOnItem(0);
        // With no app taking the chooser, the wallpaper manager holds photo_1's bitmap.
        assertEquals(colour(FOLDER + "photo_1.png"),
                shadowOf(WallpaperManager.getInstance(gallery)).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(0, 0));
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // Two change broadcasts after one set give a single toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
    }

    private AlertDialog longPress(int position) {
        // performLongClick returns true only when a long-click listener handled the press.
        assertTrue(grid.getChildAt(position).performLongClick());
        // The menu dialog appears only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static MenuItem item(AlertDialog menu, int index) {
        // The menu items are the entries of the dialog's list adapter.
        return (MenuItem) menu.getListView().getAdapter().getItem(index);
    }

    /**
     * The rationale is a support-library AlertDialog, unlike the framework dialog the menu uses.
     */
    private android.support.v7.app.AlertDialog rationale() {
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(gallery.getString(R.string.file_save_permission_request),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private void assertSetAsChooser(Uri media) {
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Set as", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals(media, setAs.getData());
        // The image type is checked as a "mimeType" string extra.
        assertEquals("image/*", setAs.getStringExtra("mimeType"));
    }

    private static File pictures() {
        // Copies go into an app-named folder under the public Pictures directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Kumpulan Suara Hantu Lengkap");
    }

    private int colour(String asset) throws IOException {
        // Decodes the asset itself and reads its top-left pixel.
        return BitmapFactory.decodeStream(gallery.getAssets().open(asset)).getPixel(0, 0);
    }

    private static int colour(ImageView view) {
        // Fails with ClassCastException unless the view shows a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(0, 0);
    }

}
