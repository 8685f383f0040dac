/*
 * Stand-in for Firebase Performance's URL connection wrapper (the Firebase SDK is not served
 * here). No traces are recorded: the connection is handed back as it is, so callers get the
 * plain connection they opened.
 */
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
