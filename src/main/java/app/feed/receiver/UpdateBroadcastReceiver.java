/*
 * Forwards every intent it receives to the one BroadcastCallback given at construction; which
 * broadcasts arrive depends on the filter it is registered with.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the app's update broadcast to its callback. */
public class UpdateBroadcastReceiver extends BroadcastReceiver {
    private final BroadcastCallback callback;

    public UpdateBroadcastReceiver(BroadcastCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callback.onBroadcast(intent);
    }
}
