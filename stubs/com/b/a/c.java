// Stand-in for a third-party crash-reporting SDK (named com.b.a.c as the callers name it), written for this project (not the original library); it sends nothing.
package com.b.a;

import android.content.Context;

/** Crash reporting is an outside service; this stand-in keeps the calls and reports nothing. */
public class c {

    /** Starts crash reporting for the app id. */
    public static void a(Context context, String appId) {
    }

    /** Names the user in later reports. */
    public static void c(String userName) {
    }
}
