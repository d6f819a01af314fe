/*
 * Keeps at most one active chat capture per player across the input managers, storing each
 * capture's cancel callback by UUID.
 */
package com.telvetor.noblesteeds.chat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ChatCaptureCoordinator {
    private static final Map<UUID, Runnable> CAPTURES = new ConcurrentHashMap<>();

    private ChatCaptureCoordinator() {
    }

    // Starting a new capture cancels any capture already running for the same player
    public static void begin(UUID player, Runnable cancel) {
        Runnable previous = CAPTURES.put(player, cancel);
        if (previous != null) {
            previous.run();
        }
    }

    /**
     * Ends a player's capture, if any, by removing and running its callback.
     */
    public static void cancel(UUID player) {
        Runnable capture = CAPTURES.remove(player);
        if (capture != null) {
            capture.run();
        }
    }
}
