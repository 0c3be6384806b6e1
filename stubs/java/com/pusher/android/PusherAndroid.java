// Stand-in for Pusher's PusherAndroid (com.pusher:pusher-websocket-android is not on Maven Central):
// only its native push part, which the app uses.
package com.pusher.android;

import com.pusher.android.notifications.PushNotificationRegistration;

public class PusherAndroid {

    private final PushNotificationRegistration nativePusher = new PushNotificationRegistration();

    public PusherAndroid(String appKey) {
    }

    public PushNotificationRegistration nativePusher() {
        return nativePusher;
    }
}
