package com.lantavel.eminembestsongtop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * The base of every section screen: it sets the screen's content view and its toolbar as the
 * action bar, gives Up to the parent screen, passes the toolbar's colours on, tells the analytics
 * stand-in which screen is shown and holds the hooks that the screens override.
 */
public abstract class AndromoActivity extends Activity {

    /** Whether Up leads anywhere: the activity names a parent class that is in the app. */
    public static class ParentChecker {
        /**
         * Only the first parent name is tried; a null or empty array means there is no Up target.
         * The activity must be an AndromoActivity, or the cast throws.
         */
        public boolean isReachable(Activity activity, String template) {
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return parents != null && parents.length > 0 && activity.getPackageManager()
                    .resolveActivity(new Intent().setClassName(activity, parents[0]), 0) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // With no toolbar in the layout, or with the toolbar turned off, the action bar stays as
        // the theme gives it and no Up arrow is shown.
        if (toolbar != null && isToolbarEnabled()) {
            setActionBar(toolbar);
            // setActionBar runs first, so getActionBar here returns the toolbar's action bar.
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A theme id of 0 means the attribute is not set, and the text colour is then -1.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.getColorAttr(this, R.attr.colorPrimary),
                toolbarTheme != 0 ? ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme)) : -1);
        // Runs later on the main thread, after the creation steps now running are done; a screen
        // that is finishing by then loads no ads.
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
    protected void onStart() {
        super.onStart();
        // Sent on every start, so coming back to the screen counts as another view.
        Analytics.screenView(this, getActivityTitleForAnalytics(), getActivityTypeForAnalytics());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when the parent can be reached; otherwise the item gets the
        // default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP with SINGLE_TOP brings back the parent already on the stack instead of
            // adding a new one, and finish removes this screen.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Ends a screen's own onCreateOptionsMenu once it has inflated its items into the menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** Sets the screen's content view; the layout must hold the toolbar if it is enabled. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Called once the screen is built, with the toolbar's background and text colours (-1: none). */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** Called once the screen is shown, to load the ads that were left out at first. */
    public void onDelayedAdLoad() {
    }

    public String[] getParentClassNamesArray() {
        return null;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }
}
