// Stand-in for the Sinch messaging SDK, which no registry serves: its clients relay messages to
// one another inside this process (see SinchClient and MessageClient).
package com.sinch.android.rtc;

public class Sinch {

    public static SinchClientBuilder getSinchClientBuilder() {
        return new SinchClientBuilder();
    }
}
