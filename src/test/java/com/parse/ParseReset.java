/*
 * Placed in the com.parse package so it can reach Parse's eventuallyQueue field and destroy call
 * directly, before the next test initializes Parse again.
 */
package com.parse;

/** Robolectric makes the application anew for each test in one process; Parse refuses a second initialize. */
public class ParseReset {
    public static void destroy() {
        // The previous test's offline command queue is dropped, not closed: its connectivity notifier is gone.
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }
}
