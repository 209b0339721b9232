// Stand-in for the Sinch messaging SDK, which no registry serves. The relay inside this process
// never fails a message, so nothing makes one.
package com.sinch.android.rtc.messaging;

public class MessageFailureInfo {
}
