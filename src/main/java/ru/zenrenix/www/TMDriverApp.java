package ru.zenrenix.www;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** The application: keeps the chosen language and counts the screens the user sees. */
public class TMDriverApp extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Resumed minus paused screens; changed only in lifecycle callbacks, which run on the main
     * thread.
     */
    private int resumedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    /** Applies the language code ("" = the system's) to the app's resources and keeps it in the settings. */
    public void setLocalLanguage(String lang) {
        LocaleManager.setNewLocale(this, lang);
    }

    /** True when none of the app's screens is in front. */
    public boolean isInBackground() {
        return resumedActivities == 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivities++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // When the user moves between screens, the old one pauses before the new one resumes, so
        // the count is briefly 0 and isInBackground is true.
        resumedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
