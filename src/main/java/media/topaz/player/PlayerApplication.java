/*
 * Installs AppRestartExceptionHandler and then starts Crashlytics through Fabric, once per
 * process, before any activity is created.
 */
package media.topaz.player;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import media.topaz.player.utils.AppRestartExceptionHandler;

public class PlayerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppRestartExceptionHandler.install(this);
        Fabric.with(this, new Crashlytics());
    }
}
