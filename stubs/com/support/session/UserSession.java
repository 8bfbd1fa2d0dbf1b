// Stand-in for an outside session service's UserSession, written for this project (not the original library); it has no network and does nothing.
package com.support.session;

/** The outside session service is not part of this build; the hook keeps the call and does nothing. */
public class UserSession {

    /** Called with the previous user name just before the login details change. */
    public static void onUserChanged(String previousUser) {
    }
}
