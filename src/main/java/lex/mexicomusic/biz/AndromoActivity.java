package lex.mexicomusic.biz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the screen's layout through the setContentView() hook
 * and sets up the action bar of the theme when the screen enables it; once the screen is created,
 * the toolbar colour from the theme is handed to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds out whether a screen has a parent screen to go up to.
     */
    public static class NavigationHelper {

        /**
         * True when one of the activity's parent classes, other than the activity itself, is an
         * activity of this app that can be started. The names in getParentClassNamesArray() are
         * relative to the package: "Audio44548" stands for "lex.mexicomusic.biz.Audio44548". The
         * navigation style names the app's navigation layout; it does not change the check.
         */
        public boolean isParentReachable(Activity activity, String navigationStyle) {
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            String packagePrefix = activity.getPackageName() + ".";
            String ownName = activity.getClass().getName();
            for (String parent : parents) {
                String className = packagePrefix + parent;
                if (className.equals(ownName)) {
                    continue;
                }
                Intent intent = new Intent();
                intent.setClassName(activity, className);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Sets the screen's layout. Called by onCreate right after super.onCreate, so the views can be
     * looked up when a subclass's onCreate continues.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The up button is offered only when there is a parent screen to go to.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * Runs after the subclass's onCreate has finished, so the views it inflates there (such as
     * the views of a ViewStub) exist when onToolbarSwatchReady colours them. The toolbar colour is
     * the theme's colorPrimary, -1 when the theme has none. No accent colour is worked out here,
     * so accent is -1.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(toolbarColor, -1);
    }

    /**
     * Sets the action bar title from a string resource. Does nothing without an action bar.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Finishes an options menu that a subclass has inflated. This app has no menu entries common
     * to every screen, so addCommonItems changes nothing; the result is the framework's, true, so
     * the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu,
            boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when the screen's ad may be loaded. The base screen has no ad of its own.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called from onPostCreate with the toolbar colour, or -1 when there is none, and the accent
     * colour, or -1 when there is none.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int accent);

    /**
     * True for a screen that shows the details of one entry of a list screen.
     */
    protected abstract boolean isDetailActivity();

    /**
     * True for a screen that sets its own window colours.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * True when onCreate sets up the action bar's up button.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * True when the up button should be offered.
     */
    protected abstract boolean isParentReachable();

    /**
     * The class names, relative to the package, of the screens this one can go up to.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * The kind of screen, for analytics.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * The screen's title, for analytics.
     */
    protected abstract String getActivityTitleForAnalytics();
}
