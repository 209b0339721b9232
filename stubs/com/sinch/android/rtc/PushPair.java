// Stand-in for the Sinch messaging SDK, which no registry serves: the push data that a recipient
// registered, handed to the sender to push with.
package com.sinch.android.rtc;

public class PushPair {
    private final byte[] pushData;

    public PushPair(byte[] pushData) {
        this.pushData = pushData;
    }

    public byte[] getPushData() {
        return pushData;
    }
}
