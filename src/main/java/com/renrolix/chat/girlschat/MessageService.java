/*
 * Builds and starts one Sinch client in onCreate, for whichever Parse user is current at that
 * moment, and terminates it in onDestroy. Every bind returns the same MessageServiceInterface,
 * whose methods all go through that client's message client. Binding therefore belongs after
 * login: with no current user at creation, no client is built and the binder's methods have
 * nothing to call through.
 */
package com.renrolix.chat.girlschat;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.parse.ParseUser;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.messaging.MessageClientListener;
import com.sinch.android.rtc.messaging.WritableMessage;

/**
 * Keeps the current Parse user's Sinch client, with messaging on and this install's id as its push
 * data, and lets the personal chat send through it.
 */
public class MessageService extends Service {
    private final MessageServiceInterface serviceInterface = new MessageServiceInterface();
    private SinchClient sinchClient;

    @Override
    public void onCreate() {
        super.onCreate();
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            sinchClient = Sinch.getSinchClientBuilder().context(getApplicationContext())
                    .userId(user.getObjectId()).build();
            sinchClient.setSupportMessaging(true);
            // The push data is this install's UUID from LoginActivity.id, as bytes in the
            // platform's default charset. If no id is stored yet, one is created and saved here.
            sinchClient.registerPushNotificationData(LoginActivity.id(this).getBytes());
            sinchClient.start();
        }
    }

    @Override
    public void onDestroy() {
        // sinchClient stays null when no user was logged in at creation, and then there is nothing
        // to terminate.
        if (sinchClient != null) {
            sinchClient.terminate();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceInterface;
    }

    /**
     * An inner class, so each method reaches the service's sinchClient field directly, with no
     * reference passed in.
     */
    public class MessageServiceInterface extends Binder {
        public void sendMessage(String recipientUserId, String textBody) {
            sinchClient.getMessageClient().send(new WritableMessage(recipientUserId, textBody));
        }

        public void addMessageClientListener(MessageClientListener listener) {
            sinchClient.getMessageClient().addMessageClientListener(listener);
        }

        public void removeMessageClientListener(MessageClientListener listener) {
            sinchClient.getMessageClient().removeMessageClientListener(listener);
        }
    }
}
