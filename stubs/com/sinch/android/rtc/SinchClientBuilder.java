// Stand-in for the Sinch messaging SDK, which no registry serves: builds a client for one user.
package com.sinch.android.rtc;

import android.content.Context;

public class SinchClientBuilder {
    private String userId;

    public SinchClientBuilder context(Context context) {
        // The context is ignored in this stub, whereas Sinch's builder keeps it for the client.
        return this;
    }

    public SinchClientBuilder userId(String userId) {
        this.userId = userId;
        return this;
    }

    public SinchClient build() {
        return new SinchClient(userId);
    }
}
