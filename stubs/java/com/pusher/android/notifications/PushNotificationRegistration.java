// Stand-in for Pusher's PushNotificationRegistration: registering always succeeds, and the
// channels subscribed are kept in subscriptions (no push service is reached).
package com.pusher.android.notifications;

import android.content.Context;

import com.pusher.android.notifications.tokens.PushNotificationRegistrationListener;

import java.util.HashSet;
import java.util.Set;

public class PushNotificationRegistration {

    public final Set<String> subscriptions = new HashSet<>();

    public void registerFCM(Context context, PushNotificationRegistrationListener listener)
            throws ManifestValidator.InvalidManifestException {
        listener.onSuccessfulRegistration();
    }

    public void subscribe(String interest) {
        subscriptions.add(interest);
    }

    public void unsubscribe(String interest) {
        subscriptions.remove(interest);
    }
}
