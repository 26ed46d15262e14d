/*
 * Installs itself as the default handler for uncaught exceptions in every thread, then, on a
 * crash, logs the throwable, sets a one-shot alarm to launch MainActivity in a fresh task, and
 * kills the process.
 */
package media.topaz.player.utils;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import media.topaz.player.MainActivity;

/**
 * After an uncaught exception, schedules MainActivity to start again in a second and ends the
 * crashed process.
 */
public class AppRestartExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "AppRestartExceptionHandler";
    private static final long RESTART_DELAY_MS = 1000;

    private final Application application;

    /**
     * Private, so install is the only way to get an instance.
     */
    private AppRestartExceptionHandler(Application application) {
        this.application = application;
    }

    public static void install(Application application) {
        Thread.setDefaultUncaughtExceptionHandler(new AppRestartExceptionHandler(application));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e(TAG, "Uncaught exception, restarting the app", e);
        Intent intent = new Intent(application, MainActivity.class);
        // CLEAR_TASK with NEW_TASK drops any activities left from the crashed task, so the restart
        // begins with a single MainActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_ONE_SHOT lets the pending intent be used once.
        PendingIntent pendingIntent = PendingIntent.getActivity(application, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + RESTART_DELAY_MS, pendingIntent);
        // Must come after the alarm is set: nothing after this line runs, and the exception is
        // never handed to a previously installed handler.
        Process.killProcess(Process.myPid());
    }
}
