/*
 * Implemented by whoever owns an UpdateBroadcastReceiver, which forwards each received intent to
 * it.
 */
package app.feed.receiver;

import android.content.Intent;

/** Told of the app's update broadcast (a sync has ended). */
public interface BroadcastCallback {
    void onBroadcast(Intent intent);
}
