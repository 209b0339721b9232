// Stand-in for the Sinch messaging SDK, which no registry serves: handed to the sender when its
// message reached a started recipient; no caller reads more of it.
package com.sinch.android.rtc.messaging;

public class MessageDeliveryInfo {
}
