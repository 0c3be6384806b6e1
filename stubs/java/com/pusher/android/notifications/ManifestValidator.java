// Stand-in for Pusher's ManifestValidator: only its exception, which registerFCM declares.
package com.pusher.android.notifications;

public class ManifestValidator {

    public static class InvalidManifestException extends Exception {
    }
}
