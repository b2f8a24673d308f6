package lex.mexicomusic.biz;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, looked up by their index in R.array.activity_000_classes.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The label the manifest gives the activity at activityIndex in R.array.activity_000_classes.
     * The app's label is returned for -1 or another index outside the list, and for an activity
     * the manifest does not declare.
     */
    public static String getTitle(Context context, int activityIndex) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((activityIndex >= 0) && (activityIndex < classes.length)) {
            ComponentName component = new ComponentName(context,
                    context.getPackageName() + "." + classes[activityIndex]);
            try {
                return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // not declared: fall through to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
