// Stand-in for the Sinch messaging SDK, which no registry serves: a sent message's text.
package com.sinch.android.rtc.messaging;

public class Message {
    private final String textBody;

    /**
     * This stub carries only the text body, unlike Sinch's message, which also has an id, a sender
     * and recipients.
     */
    Message(String textBody) {
        this.textBody = textBody;
    }

    public String getTextBody() {
        return textBody;
    }
}
