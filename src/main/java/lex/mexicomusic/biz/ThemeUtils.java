package lex.mexicomusic.biz;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from the theme of a context.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour the theme sets for attr; for a colour state list, its default colour. -1 when the
     * theme does not set it.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /**
     * The resource id the theme sets for attr, for example a style for R.attr.toolbar_theme. 0
     * when the theme does not set it.
     */
    public static int getResourceIdFromAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * The theme's primary text colour, -1 when the theme has none.
     */
    public static int getPrimaryTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or fallback when the theme has none.
     */
    public static int getSecondaryTextColor(Context context, int fallback) {
        TypedArray a = context.obtainStyledAttributes(
                new int[] { android.R.attr.textColorSecondary });
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }

    /**
     * A context that reads its theme attributes from themeResId on top of the context's own
     * theme.
     */
    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }
}
