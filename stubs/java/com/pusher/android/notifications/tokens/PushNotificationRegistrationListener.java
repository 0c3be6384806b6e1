// Stand-in for Pusher's PushNotificationRegistrationListener.
package com.pusher.android.notifications.tokens;

public interface PushNotificationRegistrationListener {

    void onSuccessfulRegistration();

    void onFailedRegistration(int statusCode, String response);
}
