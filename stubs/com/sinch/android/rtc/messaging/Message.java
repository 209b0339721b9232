// Stand-in for the Sinch messaging SDK, which no registry serves: a sent message with its id.
package com.sinch.android.rtc.messaging;

import java.util.Collections;
import java.util.List;

public class Message {
    private final String messageId;
    private final List<String> recipientIds;
    private final String textBody;

    Message(String messageId, String recipientId, String textBody) {
        this.messageId = messageId;
        this.recipientIds = Collections.singletonList(recipientId);
        this.textBody = textBody;
    }

    public String getMessageId() {
        return messageId;
    }

    public List<String> getRecipientIds() {
        return recipientIds;
    }

    public String getTextBody() {
        return textBody;
    }
}
