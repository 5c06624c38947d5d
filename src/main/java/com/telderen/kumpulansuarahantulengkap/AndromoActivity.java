/*
 * Subclasses shape every screen through small overridable hooks, which default to no parent,
 * toolbar shown and nothing done. onCreate asks for the layout, sets up the support action bar
 * from those hooks and posts the ad hook to a later pass of the message loop. onPostCreate then
 * reads the theme's primary colour and gives it to onToolbarSwatchReady. Up navigation turns
 * getParentClassNamesArray into a class by reflection, restarts that class with CLEAR_TOP when it
 * loads, and always finishes the current screen.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: it sets the subclass's content view, shows the action bar (the app's
 * toolbar) with its title and Up button, hands the toolbar colours to the screen, and calls the
 * delayed ad hook once the screen is laid out.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the Up parent of a screen can be reached: one of its parent class names is a
     * class of this app.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        public boolean isReachable(Activity activity, String themeName) {
            // False for any activity outside this hierarchy; otherwise true when one of its parent
            // names loads as a class.
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).getReachableParent() != null;
        }
    }

    /** Sets the screen's layout; onCreate calls it before the subclass looks up its views. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so the subclass's layout exists before the action bar
        // is looked up and configured.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when the theme has no action bar, and then all toolbar setup
        // is skipped.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up shows for a detail screen or a screen whose parent class loads; with neither,
                // no arrow is shown.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }

        // Posting defers the hook past the current creation pass; the isFinishing check skips it
        // when the screen was closed in the meantime.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No header image gives a palette here, so the toolbar colour is the theme's primary
        // colour and the accent is left to the screen (-1). It comes after the subclass's
        // onCreate, as a palette would, so the views the screen colours (inflated stubs) exist.
        TypedArray a = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
        // The -1 default is what comes back when the theme lacks colorPrimary, so it matches the
        // hook's no-colour value.
        int toolbarColor = a.getColor(0, -1);
        a.recycle();
        onToolbarSwatchReady(toolbarColor, -1);
    }

    /**
     * Sets the activity title, which getActivityTitleForAnalytics reads back, and the action bar
     * title when a bar exists.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return getReachableParent() != null;
    }

    public String[] getParentClassNamesArray() {
        // An empty array means no parent, so isParentReachable stays false unless a subclass lists
        // class names.
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** The toolbar colours; -1 means there is no such colour. */
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
    }

    /** Called once the screen is laid out, for the ads that load late. */
    public void onDelayedAdLoad() {
    }

    /**
     * An overload, not an override: the framework calls only the one-argument form, so this runs
     * only when code calls it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up always consumes the click and finishes this screen; a parent is started first only
        // when one of the listed classes loads.
        if (item.getItemId() == android.R.id.home) {
            // A subclass that overrides isParentReachable to return false keeps Up as a plain
            // finish, even when a parent class exists.
            Class<?> parent = isParentReachable() ? getReachableParent() : null;
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP brings back an existing instance of the parent in the task by closing
                // the screens above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the first name that Class.forName loads, in array order, skipping names that fail;
     * for {"a.Missing", "b.Present"} the result is b.Present, and a null or empty array gives
     * null.
     */
    private Class<?> getReachableParent() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // not part of this app; try the next one
                }
            }
        }
        return null;
    }
}
