/*
 * Handles Firebase Cloud Messaging callbacks. It saves each new registration token to the Vault
 * and schedules a SyncJob. It also schedules one for pushes whose data carries an eventId or
 * refresh key.
 */
package us.rennoza.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Stores push tokens and schedules a sync when a relevant push arrives. */
public class PushService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) {
        // Stored under fcm before the sync is scheduled.
        new Vault(this).put("fcm", token);
        SyncJob.schedule(this, true);
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Only the presence of a key matters. Values are not read, and other messages are ignored.
        if (data.containsKey("eventId") || data.containsKey("refresh")) SyncJob.schedule(this, true);
    }
}
