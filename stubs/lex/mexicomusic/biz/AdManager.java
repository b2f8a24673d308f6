package lex.mexicomusic.biz;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt. It loads no ad: the ad layout is left as it
 * is.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a content ad into adLayout (which may be null). Loads nothing.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would refresh the ads on show. Does nothing.
     */
    public static void refresh() {
    }
}
