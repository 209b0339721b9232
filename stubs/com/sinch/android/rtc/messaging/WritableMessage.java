// Stand-in for the Sinch messaging SDK, which no registry serves: a text to send to one user.
package com.sinch.android.rtc.messaging;

/**
 * Immutable here, whereas the Sinch class also lets callers add recipients and headers.
 */
public class WritableMessage {
    private final String recipientUserId;
    private final String textBody;

    public WritableMessage(String recipientUserId, String textBody) {
        this.recipientUserId = recipientUserId;
        this.textBody = textBody;
    }

    public String getRecipientUserId() {
        return recipientUserId;
    }

    public String getTextBody() {
        return textBody;
    }
}
