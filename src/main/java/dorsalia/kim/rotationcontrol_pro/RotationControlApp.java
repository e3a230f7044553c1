/*
 * Stores the application context in a static field when the application is created, so static code
 * can reach a Context.
 */
package dorsalia.kim.rotationcontrol_pro;

import android.app.Application;
import android.content.Context;

/**
 * The application class named in the manifest. Keeps the application context for code that has
 * none of its own, such as AppPrefs and OrientationService's static members.
 */
public class RotationControlApp extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getAppContext() {
        return context;
    }
}
