// Stand-in for the Sinch messaging SDK, which no registry serves: which message reached whom.
package com.sinch.android.rtc.messaging;

public class MessageDeliveryInfo {
    private final String messageId;
    private final String recipientId;

    MessageDeliveryInfo(String messageId, String recipientId) {
        this.messageId = messageId;
        this.recipientId = recipientId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getRecipientId() {
        return recipientId;
    }
}
