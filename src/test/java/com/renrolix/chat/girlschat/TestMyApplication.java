/*
 * Calls ParseReset.destroy before MyApplication.onCreate, so that reset happens before the app
 * sets Parse up again for each Robolectric test.
 */
package com.renrolix.chat.girlschat;

import com.parse.ParseReset;

/** The app as it is, after the previous test's Parse state is dropped. */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        ParseReset.destroy();
        super.onCreate();
    }
}
