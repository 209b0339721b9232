/*
 * A mutable holder with no logic: each field stays null until its setter runs. The adapter treats
 * a null or empty image as no picture.
 */
package com.renrolix.chat.girlschat.fragment;

/** One message as the tabs show it: its text, its two users' ids and the sender's name and picture. */
public class ParseMessagePublic {
    private String messageText;
    private String recipientId;
    private String senderId;
    private String name;
    private String image;

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public void setRecipientId(String recipientId) {
        this.recipientId = recipientId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
