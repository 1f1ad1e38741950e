// Stand-in for Firebase's FirebaseMessaging (push service): it keeps the topics the app subscribed to.
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = new HashSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Only adds to a local set; Firebase registers the topic with its servers.
     */
    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }
}
