/*
 * Base screen with a fixed setup order. onCreate has the subclass set its content view first. It
 * then looks up the R.id.toolbar view and, when the toolbar is enabled and the view is found,
 * installs it as the action bar, with an up arrow only if isParentReachable agrees. onPostCreate
 * then reports the toolbar colours to onToolbarSwatchReady and calls onDelayedAdLoad, both empty
 * here. The toolbar field set in onCreate is what setToolbarTitle and the colour report test
 * later, so a layout without that view falls back to the window title.
 */
package com.ixtaren.yelyelpramuka;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the content view, the toolbar and the hooks that the screens fill.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    static class ParentHelper {
        /**
         * True when the screen's parent class list names another screen of this app to go up to.
         */
        boolean isReachable(Activity activity, String style) {
            // Only this app's screens carry a parent list; any other Activity is treated as having
            // no parent.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            // An entry naming the screen's own class doesn't count. A list holding only itself
            // gives false, and so does the empty list the base class returns.
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!className.equals(activity.getClass().getName())) {
                    return true;
                }
            }
            return false;
        }
    }

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the lookup below, since findViewById finds nothing until the subclass
        // has set its layout.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // getSupportActionBar can't be null here, because setSupportActionBar was just
                // given a toolbar.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * Runs once the screen's own onCreate is done, so its views are all there.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The background colour is the theme's primary only when a toolbar was found; the icon
        // colour is always reported as -1.
        onToolbarSwatchReady(toolbar != null ? ThemeUtils.getAttrColor(this, R.attr.colorPrimary) : -1, -1);
        onDelayedAdLoad();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up just closes this screen, returning to whatever is below it on the back stack,
            // rather than starting a class from getParentClassNamesArray.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        if (toolbar != null) {
            toolbar.setTitle(titleResId);
        }
        else {
            setTitle(titleResId);
        }
    }

    /**
     * The toolbar's background and icon colours, -1 where there is none.
     */
    protected void onToolbarSwatchReady(int toolbarProductRgb, int toolbarVectorRgb) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * By default the inflater and showOverflow arguments are ignored and the platform's
     * one-argument version decides.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showOverflow) {
        return super.onCreateOptionsMenu(menu);
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }
}
