// Stand-in for Firebase Cloud Messaging (a push server that can't be reached here). The
// registration token is made once per process, as a fresh install would get one.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * Always succeeds at once, whereas the real task can fail, for example offline.
     */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
