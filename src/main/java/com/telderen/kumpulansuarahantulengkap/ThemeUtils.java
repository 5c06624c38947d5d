/*
 * Static helpers that read theme attributes through obtainStyledAttributes or resolveAttribute,
 * wrap a context in another theme, and dim a colour by the theme's disabled alpha.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and styles read from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** A colour attribute of the context's theme, for example R.attr.colorPrimary. */
    public static int getThemeColor(Context context, int attr) {
        // The TypedArray is recycled once the value is read. An attribute the theme does not
        // define gives black.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /** The style resource an attribute of the theme points to, such as R.attr.toolbar_theme; 0 if unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Attributes read through the wrapper resolve against themeResId applied over the base
     * context's theme.
     */
    public static Context getThemeContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of the controls on the toolbar theme. */
    public static int getToolbarColor(Context themeContext) {
        return getThemeColor(themeContext, R.attr.colorControlNormal);
    }

    /** The active colour dimmed by the theme's disabled alpha, for indicators that are off. */
    public static int getInactiveColor(Context themeContext, int activeColor) {
        TypedArray a = themeContext.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Keeps the RGB bits and scales only the alpha. Opaque 0xFF2196F3 with a disabledAlpha of
        // 0.5 gives alpha round(255 * 0.5) = 128, which is 0x802196F3. A missing attribute uses
        // 0.5.
        return (activeColor & 0x00FFFFFF) | (Math.round(Color.alpha(activeColor) * alpha) << 24);
    }
}
