/*
 * Holds the application context in a static field that is set only when the system calls onCreate,
 * so sharedContext returns null before that point.
 */
package au.gov.melmerix.authenticator;

import android.app.Application;
import android.content.Context;

public class App extends Application {
    private static Context context;
    private static App sharedInstance = new App();

    public static App sharedInstance() { return sharedInstance; }
    /**
     * Reads the static context through an instance, so the result is the same whichever App object
     * it is called on.
     */
    public static Context sharedContext() { return sharedInstance().context(); }

    @Override
    public void onCreate() {
        super.onCreate();
        App.context = getApplicationContext();
    }

    public Context context() { return App.context; }
}
