/*
 * Starts MainActivity in a new task each time this receiver gets a broadcast, whatever the
 * intent's action.
 */
package media.topaz.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, MainActivity.class);
        // A receiver's context has no activity task, so starting an activity from it needs this
        // flag.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
