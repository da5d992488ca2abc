package com.welnerex.family;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the screen's layout and action bar, and declares the
 * hooks a screen overrides to tell about itself.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether any of a screen's parent screens is part of the app, so Up can lead there. */
    public static class ReachabilityChecker {

        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled())
                actionBar.hide();
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Ends a screen's options menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when the screen may load its ad. */
    public void onDelayedAdLoad() {
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called with the toolbar's colours once they are known. */
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }
}
