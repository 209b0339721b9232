// Stand-in for the Sinch messaging SDK, which no registry serves. A started client is reachable by
// its user id from the other clients of this process; push data registered for a user stays known
// after that user's client is terminated, so that senders are told to push to it.
package com.sinch.android.rtc;

import com.sinch.android.rtc.messaging.MessageClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SinchClient {
    private static final Map<String, SinchClient> STARTED = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> PUSH_DATA = new ConcurrentHashMap<>();

    private final String userId;
    private MessageClient messageClient;

    SinchClient(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setSupportMessaging(boolean supportMessaging) {
        messageClient = supportMessaging ? new MessageClient(this) : null;
    }

    public MessageClient getMessageClient() {
        return messageClient;
    }

    public void registerPushNotificationData(byte[] pushData) {
        PUSH_DATA.put(userId, pushData);
    }

    public void start() {
        // Starting only registers this client by user id, with no connection to Sinch's service,
        // which the real client opens here.
        STARTED.put(userId, this);
    }

    public void terminate() {
        // remove(userId, this) drops the entry only if it is still this client, so terminating an
        // older client leaves a newer client of the same user reachable.
        STARTED.remove(userId, this);
    }

    public static SinchClient startedClient(String userId) {
        return STARTED.get(userId);
    }

    public static byte[] pushData(String userId) {
        return PUSH_DATA.get(userId);
    }
}
