/*
 * Shows the bundled photo assets as a scrolling grid and lets the user open one, set it as
 * wallpaper, or share it. The adapter reads thumbnail file names from a string array and loads
 * them through a shared image cache. A tap goes back to the activity through the click-listener
 * interface, while a long press builds a context menu whose group id picks the action and whose
 * item id carries the position. Setting a wallpaper first gets write-storage permission, keeping
 * the position in a field across the request. It then copies the asset into the public Pictures
 * folder, registers it with the media store and offers a "set as" chooser, with direct
 * WallpaperManager writes as fallbacks.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery220445 extends AndromoActivity implements OnPhotoClickListener {
    /**
     * Supplies one square cell per entry of the thumbnail index array. The cell size is fixed at
     * construction from the value computed in onCreate.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        private ImageCache imageLoader = null;
        private final LayoutInflater inflater;
        private int itemSize;
        private OnPhotoClickListener listener;
        String[] filePaths;
        Resources resources;
        /**
         * Thumbnails come from this index array, while getAssetPath reads the full images from
         * photo_files, so the two arrays are matched by position.
         */
        int indexFilesResId = R.array.Gallery220445_photo_index_files;

        public PhotoAdapter(Context context, int itemSize, OnPhotoClickListener listener) {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageCache.getInstance(context);
            resources = context.getResources();
            // The array is read once here, so the item count and positions stay fixed for the
            // adapter's lifetime.
            filePaths = resources.getStringArray(indexFilesResId);
            this.itemSize = itemSize;
            this.listener = listener;
        }

        public final int getItemCount() {
            return filePaths.length;
        }

        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
            if (photoViewHolder != null && photoViewHolder.thumbnail != null) {
                // Uses the same asset folder prefix as getAssetPath, so a thumbnail and its full
                // image share a directory.
                String thumbnailUri = "Gallery220445/gallery_1044462_911592_220445/" + filePaths[position];

                ThumbnailLoadListener loadListener = new ThumbnailLoadListener(photoViewHolder.thumbnail, thumbnailUri);
                // The tag records the URI this view was last bound to; it is cleared below when
                // the bitmap comes straight back from the cache.
                photoViewHolder.thumbnail.setTag(thumbnailUri);

                // A non-null result is shown at once; otherwise the view keeps its current image
                // and the listener passed with the request receives the load.
                BitmapDrawable bitmapDrawable = imageLoader.loadBitmap(thumbnailUri, loadListener);
                if (bitmapDrawable != null) {
                    photoViewHolder.thumbnail.setImageDrawable(bitmapDrawable);
                    photoViewHolder.thumbnail.setTag(null);
                }
            }
        }

        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the item view itself; the parent is
            // still passed so layout params resolve.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(itemView, itemSize, listener);
        }

        /**
         * Forwards taps to the listener with the adapter position and builds the long-press menu
         * for the enabled actions.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            private OnPhotoClickListener clickListener;
            ImageView thumbnail = null;

            public PhotoViewHolder(View view, int thumbnailSize, OnPhotoClickListener listener) {
                super(view);
                clickListener = listener;
                view.setOnClickListener(this);

                // When both static flags are off, no context menu listener is set, so a long press
                // shows nothing.
                if(wallpaperEnabled || shareEnabled)
                    view.setOnCreateContextMenuListener(this);

                thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Forces each thumbnail into a square of thumbnailSize pixels, the width share
                    // computed in onCreate.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            public final void onClick(View view) {
                if (clickListener != null) {
                    // getAdapterPosition can be NO_POSITION if the holder is no longer bound, and
                    // that value is passed through unchanged.
                    clickListener.openPhotoDetail(getAdapterPosition());
                }
            }

            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // The position becomes the menu item id, and the group id (1 wallpaper, 3 share)
                // selects the branch in onContextItemSelected. A NO_POSITION id is ignored there.
                final int position = getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if(wallpaperEnabled)
                    menu.add(1, position, Menu.NONE, R.string.photo_context_menu_wallpaper);

                if(shareEnabled)
                    menu.add(3, position, Menu.NONE, R.string.photo_context_menu_share);
            }
        }
    }

    PhotoAdapter adapter;
    private int itemSize = 0;
    private static boolean shareEnabled = true;
    /**
     * Evaluated once when the class loads, so the wallpaper option is fixed for the process.
     */
    private static boolean wallpaperEnabled = !WallpaperCompat.isDisabled();
    private int spanCount = 0;
    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    private int selectedIndex = -1;
    /**
     * True only between a direct WallpaperManager write and the next change broadcast or a failed
     * write.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    int permissionRequestCode;           // 2 = set as wallpaper
    /**
     * Holds the chosen position across the asynchronous permission dialog until
     * onRequestPermissionsResult.
     */
    private int pendingItemId;
    protected RecyclerView.LayoutManager layoutManager;
    private int layoutType = 1; // 0 = list, 1 = grid
    protected RecyclerView recyclerView;

    int appLabelId = -1;

    /**
     * Reacts only while wallpaperPending is set, so wallpaper changes made elsewhere produce no
     * toast. Clearing the flag limits it to one toast per request.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        private WallpaperReceiver() {
        }

        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    private static String uniqueFilePath(String directoryPath, String fileNameBase, String extension) {
        String fileName = fileNameBase + extension;
        File file = new File(directoryPath, fileName);
        int n = 0;
        while (file.exists()) {
            ++n;
            fileName = fileNameBase + n + extension;
            file = new File(directoryPath, fileName);
        }
        return "file://" + directoryPath + File.separator + fileName;
    }

    private Uri saveImageToPictures(int position, boolean forWallpaper) {
        String assetPath;
        String lastPathSegment;
        assetPath = getAssetPath(position);
        if (assetPath == "")
            return null;
        Uri uri = Uri.parse(assetPath);
        if (uri == null) {
            return null;
        }
        lastPathSegment = uri.getLastPathSegment();
        // The extension keeps its dot, so a segment "photo_3.png" yields ".png".
        String extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
        if (forWallpaper) {
            if (lastPathSegment == null || "".equals(lastPathSegment)) {
                extension = ".jpg";
                lastPathSegment = "wallpaper";
            } else {
                extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                lastPathSegment = "wallpaper";
            }
        } else {
            if (lastPathSegment != null && !"".equals(lastPathSegment)) {
            } else {
                lastPathSegment = "image";
                extension = ".jpg";
            }
        }
        Uri savedUri = null;
        File file;
        File directory;
        // FROYO (API 8) added getExternalStoragePublicDirectory; older builds assemble the same
        // Pictures path by hand under the storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Kumpulan Suara Hantu Lengkap");
        } else {
            directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Kumpulan Suara Hantu Lengkap");
        }
        if (!directory.exists()) {
            // mkdirs also creates any missing parent folders.
            directory.mkdirs();
        }
        String path = directory.getAbsolutePath();
        if (path != null) {
            path = uniqueFilePath(path, lastPathSegment, extension);
        }
        if (path != null) {
            Uri fileUri = Uri.parse(path);
            if (fileUri != null) {
                file = new File(fileUri.getPath());
            } else {
                file = null;
            }
            savedUri = fileUri;
        } else {
            file = null;
        }
        if (file != null) {
            AssetFileDescriptor assetFileDescriptor;
            try {
                // openFd maps the asset's bytes directly, so it throws FileNotFoundException, an
                // IOException caught below, for assets stored compressed in the package.
                assetFileDescriptor = getResources().getAssets().openFd(assetPath);
                copyAssetToFile(assetFileDescriptor, file);
                // The scan is asynchronous, so setAsWallpaper may query before the row exists and
                // then inserts the row itself.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savedUri));
            } catch (IOException ioex) {
                ioex.printStackTrace();
                // A partial copy is removed, so the caller finds no file behind the URI.
                file.delete();
            }
        }

        // The URI is returned even when the copy threw, because the IOException is caught above;
        // its file is then missing.
        return savedUri;
    }

    /**
     * Streams the asset in 8 KB chunks. Any IOException is logged and rethrown so
     * saveImageToPictures can delete the partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer;
            int read;
            buffer = new byte[8192];
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            while((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException ioex) {
            ioex.printStackTrace();
            throw ioex;
        } finally {
            // Closing the buffered output flushes its last bytes; a failure here is rethrown like
            // a copy failure.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ioex2) {
                ioex2.printStackTrace();
                throw ioex2;
            }
        }
    }

    /**
     * position must be a valid index into photo_files.
     */
    private String getAssetPath(int position) {
        // The array is read on every call; an empty return value tells each caller there is no
        // asset.
        String[] photoFiles = getResources().getStringArray(R.array.Gallery220445_photo_files);
        if (photoFiles[position] != "") {
            return "Gallery220445/gallery_1044462_911592_220445/" + photoFiles[position];
        }

        return "";
    }

    /**
     * Two routes. Before GINGERBREAD (API 9), unless the compat helper reports chooser support,
     * the asset stream goes straight to WallpaperManager. Otherwise a Pictures copy is offered to
     * apps through an ACTION_ATTACH_DATA chooser.
     */
    private void setAsWallpaper(int position) {
        if (!wallpaperEnabled)
            return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperCompat.supportsChooser()) {
            String assetPath = getAssetPath(position);
            if (assetPath != "") {
                try {
                    // Set before the write so the receiver's toast belongs to the change this
                    // write causes.
                    wallpaperPending = true;
                    InputStream inputStream = getResources().getAssets().open(assetPath);
                    WallpaperManager.getInstance(this).setStream(inputStream);
                    inputStream.close();

                    getActivityTitleForAnalytics();
                } catch (IOException ioex) {
                    // Reset on failure so a later unrelated wallpaper change does not report
                    // success.
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if (!wallpaperEnabled)
            return;

        Uri savedUri;
        String assetPath;

        assetPath = getAssetPath(position);
        if (assetPath == "")
            return;
        // wallpaperEnabled is true at this point, so the copy is saved under the "wallpaper" name.
        savedUri = saveImageToPictures(position, wallpaperEnabled);

        File file = new File(savedUri.getPath());
        String path = file.getAbsolutePath();
        // Looks up an existing media store row whose DATA column equals the copy's absolute path,
        // so the chooser gets a content URI instead of a file path.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
                                                                                                MediaStore.Images.Media.DATA + "=? ",
                                                                                                new String[] { path }, null);

        if (cursor != null && cursor.moveToFirst()) {
            int mediaId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            // Builds the row's content URI from its id, for example id 42 gives
            // EXTERNAL_CONTENT_URI/42.
            savedUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaId));
        } else {
            if (file.exists()) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Images.Media.DATA, path);
                // When the scanner has not indexed the file yet, a row pointing at it is inserted;
                // if the copy is missing, no URI is offered.
                savedUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            } else {
                savedUri = null;
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        if (savedUri != null) {
            Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
            setAsIntent.setDataAndType(savedUri, "image/*");
            setAsIntent.putExtra("mimeType", "image/*");
            // Lets the app chosen in the chooser read the content URI without holding storage
            // permission itself.
            setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            Intent setAsChooser = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
            setAsChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getActivityTitleForAnalytics();
            try {
                startActivity(setAsChooser);
            } catch (ActivityNotFoundException e) {
                // With no "set as" handler, the compat alternative is tried first and a direct
                // stream write last.
                if (WallpaperCompat.hasAlternative())
                    WallpaperCompat.openAlternative(this);
                else {
                    // no "set as" handler: set the wallpaper directly
                    try {
                        if (assetPath != "") {
                            try {
                                wallpaperPending = true;
                                InputStream inputStream = getResources().getAssets().open(assetPath);
                                WallpaperManager.getInstance(this).setStream(inputStream);
                                inputStream.close();
                                getActivityTitleForAnalytics();
                            } catch (IOException ioex) {
                                wallpaperPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (NullPointerException e2) {
                    }
                }
            }
        }
    }

    @Override
    public final void openPhotoDetail(int position) {
        try {
            // The detail activity is loaded by name; if that class is absent, the tap does
            // nothing.
            final Class<?> clazz = Class.forName("com.telderen.kumpulansuarahantulengkap.Gallery220445_Content");
            final Intent photoDetailIntent = new Intent(this, clazz);
            // CLEAR_TOP removes any activities above an existing detail instance instead of
            // stacking a second one.
            photoDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The detail screen receives the tapped position under the key "index_position".
            photoDetailIntent.putExtra("index_position", position);
            ActivityLauncher.start(this, photoDetailIntent);
        } catch (ClassNotFoundException ex) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery220445_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activities come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Gallery220445.reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * This override and the menu, pause, resume, start and stop overrides below only delegate to
     * the base class.
     */
    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the adapter position stored when the context menu was built.
        int position = menuItem.getItemId();
        // NO_POSITION means the view was no longer bound when the menu was built.
        if (position != RecyclerView.NO_POSITION) {
            // Group 1 is wallpaper and group 3 is share, matching onCreateContextMenu. Group 2 is
            // consumed with no action, and any other group goes to the base class.
            switch (menuItem.getGroupId()) {
                default:
                    return super.onContextItemSelected(menuItem);
                case 1:
                    if (!wallpaperEnabled)
                        return true;
                    // Request code 2 routes the permission result to the wallpaper case in
                    // onRequestPermissionsResult.
                    permissionRequestCode = 2;
                    pendingItemId = position;
                    int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        // True after an earlier denial without "don't ask again", so an
                        // explanation dialog comes before the request.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String message = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener dialogInterfaceOnClickListener = new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialogInterface, int which) {
                                    // Any other button dismisses without requesting the permission.
                                    if (which != DialogInterface.BUTTON_POSITIVE) {
                                        return;
                                    }
                                    // Uses the field's current request code, which is still 2 for
                                    // the wallpaper flow.
                                    ActivityCompat.requestPermissions(Gallery220445.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                }
                            };
                            new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogInterfaceOnClickListener).setNegativeButton(android.R.string.cancel, dialogInterfaceOnClickListener).create().show();
                            return true;
                        }
                        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        return true;
                    }
                    // Permission is already held, so the wallpaper flow runs immediately with the
                    // stored position.
                    setAsWallpaper(pendingItemId);
                    return true;
                case 3:
                    if (!shareEnabled)
                        return true;
                    Intent intent = null;
                    if(shareEnabled) {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/jpeg");
                        String assetPath = getAssetPath(position);
                        if (assetPath != "") {
                            // The content URI is the provider authority followed by the same asset
                            // path that the copy and wallpaper paths use.
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.telderen.kumpulansuarahantulengkap.provider.FileAssetProvider/" + assetPath));
                            intent = Intent.createChooser(intent, getString(R.string.share_using));
                        } else {
                            intent = null;
                        }
                    }
                    if (intent != null) {
                        // The chooser lets the user pick the receiving app; an empty asset path
                        // leaves the intent null and nothing is started.
                        startActivity(intent);
                        return true;
                    }
                    return true;
                case 2:
                    return true;
            }
        }

        return super.onContextItemSelected(menuItem);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Paired with unregisterReceiver in onDestroy; the receiver lives as long as the activity.
        registerReceiver(wallpaperReceiver, new IntentFilter("android.intent.action.WALLPAPER_CHANGED"));

        // The app label id is looked up only once per instance.
        if(appLabelId == -1)
            appLabelId = AppLabels.getLabelId(this);
        setToolbarTitle(R.string.Gallery220445_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // The cell starts as a third of the shorter side. On a 1920x1080 landscape screen:
            // min(640, 360) = 360, span = 1920/360 = 5, 5 < 5.33 so span = 6, and itemSize =
            // 1920/6 = 320.
            itemSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            spanCount = display.getWidth() / itemSize;
            // Rounds the span up whenever the width is not an exact multiple, so cells never grow
            // past the initial size.
            if(spanCount < (double)display.getWidth() / itemSize)
                spanCount++;
            // Shrinks cells so spanCount of them fill the width; integer division leaves at most
            // spanCount-1 pixels unused.
            itemSize = display.getWidth() / spanCount;
            // Item changes do not resize the RecyclerView itself, so it skips a relayout of its
            // own bounds.
            recyclerView.setHasFixedSize(true);
            switch (layoutType) {
                case 0:
                default:
                    // layoutType starts at 1, so the grid branch is taken; any value other than 1
                    // falls back to a vertical list.
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    // GridLayout
                    layoutManager=new GridLayoutManager(this, spanCount);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);
            // The activity itself is the click listener, so taps reach openPhotoDetail.
            adapter = new PhotoAdapter(this, itemSize, this);
            if(layoutType == 1) {
                // Spacing is added only in grid mode, 4.0 being the value handed to the
                // decoration.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(adapter);
        }

        // Loads the ad into contentAdLayout; onDelayedAdLoad repeats this for a later load.
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(wallpaperReceiver);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        super.onPause();
    }

    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An interrupted request delivers an empty grantResults array, hence the length
                // check. A denial simply ends the flow with no message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pendingItemId);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        // onCreate looks up recycler in this view tree and skips the whole grid setup when it is
        // not found.
        setContentView(R.layout.photo_index_main);
    }
}
