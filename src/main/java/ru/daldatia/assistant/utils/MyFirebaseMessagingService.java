/*
 * Handles Firebase Cloud Messaging callbacks. A message with a data payload writes two shared
 * preferences. It then starts ASTServiceOneVoice if the IntelectNotify preference or
 * Constants_app.active is set. A notification payload is only logged. A refreshed registration
 * token is passed to DB.send_fcm_token. The db and prefs fields are reassigned inside the
 * callbacks, not set up once, so they hold whatever the latest call stored.
 */
package ru.daldatia.assistant.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.daldatia.assistant.DB;
import ru.daldatia.assistant.R;
import ru.daldatia.assistant.StartActivityPayV4;
import ru.daldatia.assistant.globals.Constants_app;
import ru.daldatia.assistant.service.ASTServiceOneVoice;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    DB db;
    SharedPreferences prefs;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LOG.d(TAG, "From: " + remoteMessage.getFrom());
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            LOG.d(TAG, "Message data payload: " + remoteMessage.getData());
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit;
            edit = prefs.edit();
            // Each put is applied separately. apply updates the in-memory preferences at once and
            // writes to disk later, so the service started below already sees these values.
            edit.putString("syncInterval_pic", "1").apply();
            edit.putBoolean("start_service", false).apply();
            // A missing IntelectNotify key counts as true, so the service starts unless the user
            // has turned that setting off and Constants_app.active is false.
            if (prefs.getBoolean("IntelectNotify", true) || Constants_app.active ){
                try {
                    // Any exception from starting the service is printed and dropped, so the
                    // message callback still returns normally.
                    Intent serviceIntent = new Intent(this, ASTServiceOneVoice.class);
                    startService(serviceIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Notification payloads end here: this method logs the body but shows nothing.
            LOG.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    /**
     * Called if InstanceID token is updated. Note that this is also called when the token
     * is initially generated.
     */
    @Override
    public void onNewToken(String token) {
        LOG.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    private void handleNow() {
        LOG.d(TAG, "Short lived task is done.");
    }


    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, StartActivityPayV4.class);
        // CLEAR_TOP removes activities above an existing StartActivityPayV4, so tapping the
        // notification returns to that instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once, so a second tap on the same
        // notification does nothing.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle("FCM Message")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // With the fixed ID 0, each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Sends the token to the server through the database helper.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // A new DB helper is built for each token and kept in the db field.
        db = new DB(this);
        db.send_fcm_token(token);
    }
}
