/*
 * Maps the Parse class Message to typed accessors over its keys. These are userId (stored under
 * ChatActivity.USER_ID_KEY), a user pointer, body, an image file, and the app and version stamps.
 * setApp and setVersion take no argument and always write this build's constants. compareTo orders
 * by createdAt, and equals compares objectIds.
 */
package com.renrolix.chat.girlschat.parsechat;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * A row of the public chat room. Its natural order is newest first, so that the room's
 * reverse-order sort lists a batch oldest first; two copies of one saved row are equal.
 */
@ParseClassName("Message")
public class Message extends ParseObject implements Comparable<Message> {
    // This build's own values, which the room's app and version filters let through.
    private static final String APP = "2";
    private static final String VERSION = "8";

    public String getUserId() {
        return getString(ChatActivity.USER_ID_KEY);
    }

    public void setUserId(String userId) {
        put(ChatActivity.USER_ID_KEY, userId);
    }

    public ParseUser getUser() {
        return getParseUser("user");
    }

    public void setUser(ParseUser user) {
        put("user", user);
    }

    public String getUserName() {
        // Returns null when the message has no user pointer. getUser is read twice, once for the
        // check and once for the name.
        return getUser() == null ? null : getUser().getUsername();
    }

    public String getBody() {
        return getString("body");
    }

    public void setBody(String body) {
        put("body", body);
    }

    public ParseFile getImage() {
        return getParseFile("image");
    }

    public void setImage(ParseFile image) {
        put("image", image);
    }

    public void setApp() {
        put("app", APP);
    }

    public void setVersion() {
        put("version", VERSION);
    }

    @Override
    public int compareTo(Message other) {
        // other is compared with this, reversed, so a row created later sorts before an earlier
        // one. Both rows need to be saved, because getCreatedAt has no value before then.
        return other.getCreatedAt().compareTo(getCreatedAt());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // An unsaved message has no objectId, so it is equal only to itself, through the identity
        // check above.
        return other instanceof Message && getObjectId() != null
                && getObjectId().equals(((Message) other).getObjectId());
    }

    @Override
    public int hashCode() {
        // Every Message gets the same hash, which keeps hashCode consistent with equals whatever
        // objectId is assigned later.
        return getClassName().hashCode();
    }
}
