// Stand-in for the Sinch messaging SDK, which no registry serves. send() relays inside this
// process: the recipient's started client gets the message and the sender hears it was delivered;
// a recipient who is not started but registered push data makes the sender push to that data.
package com.sinch.android.rtc.messaging;

import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.SinchClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageClient {
    private final SinchClient sinchClient;
    private final List<MessageClientListener> listeners = new ArrayList<>();

    public MessageClient(SinchClient sinchClient) {
        this.sinchClient = sinchClient;
    }

    public void addMessageClientListener(MessageClientListener listener) {
        listeners.add(listener);
    }

    public void removeMessageClientListener(MessageClientListener listener) {
        listeners.remove(listener);
    }

    /**
     * Every callback below runs synchronously on the caller's thread before send() returns, unlike
     * the Sinch SDK, which sends over the network and reports back later.
     */
    public void send(WritableMessage writableMessage) {
        String recipientId = writableMessage.getRecipientUserId();
        Message message = new Message(writableMessage.getTextBody());
        for (MessageClientListener listener : new ArrayList<>(listeners)) {
            listener.onMessageSent(this, message, recipientId);
        }
        SinchClient recipient = SinchClient.startedClient(recipientId);
        if (recipient != null && recipient.getMessageClient() != null) {
            MessageClient recipientClient = recipient.getMessageClient();
            for (MessageClientListener listener : new ArrayList<>(recipientClient.listeners)) {
                listener.onIncomingMessage(recipientClient, message);
            }
            for (MessageClientListener listener : new ArrayList<>(listeners)) {
                listener.onMessageDelivered(this, new MessageDeliveryInfo());
            }
        } else if (SinchClient.pushData(recipientId) != null) {
            List<PushPair> pushPairs = Collections.singletonList(new PushPair(SinchClient.pushData(recipientId)));
            for (MessageClientListener listener : new ArrayList<>(listeners)) {
                listener.onShouldSendPushData(this, message, pushPairs);
            }
        }
    }
}
