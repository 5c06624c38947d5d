package android.app.wallpaper;

/** API 36's type named by Robolectric's ShadowWallpaperManager; absent from the SDK 35 jar. */
public final class WallpaperDescription {
}
