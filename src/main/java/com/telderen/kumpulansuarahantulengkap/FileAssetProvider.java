/*
 * Exposes packaged assets through a content URI. openAssetFile turns the URI path into an asset
 * path, and getType guesses the MIME type from the file extension. query, insert, delete and
 * update do nothing, so the provider only reads.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Serves the app's assets as content://...provider.FileAssetProvider/<asset path>. */
public class FileAssetProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath();
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            // The leading slash is dropped because asset paths are relative: /Gallery/a.jpg opens
            // Gallery/a.jpg. openFd only succeeds for assets stored uncompressed.
            return getContext().getAssets().openFd(path.startsWith("/") ? path.substring(1) : path);
        } catch (IOException e) {
            // Any IOException is rethrown as FileNotFoundException, the only checked exception
            // this method may throw.
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String type = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        // An unknown or missing extension falls back to a generic binary type.
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
