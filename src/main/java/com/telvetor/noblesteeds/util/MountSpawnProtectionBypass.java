/*
 * Tracks, per thread, how many runWithBypass calls are running, so code on the same thread can ask
 * isBypassActive whether mount spawn protection should be skipped. Nested calls stack the count.
 */
package com.telvetor.noblesteeds.util;

import java.util.function.Supplier;

public final class MountSpawnProtectionBypass {

    private static final ThreadLocal<Integer> BYPASS_DEPTH = ThreadLocal.withInitial(() -> 0);

    private MountSpawnProtectionBypass() {
    }

    public static <T> T runWithBypass(Supplier<T> action) {
        if (action == null) {
            return null;
        }
        BYPASS_DEPTH.set(BYPASS_DEPTH.get() + 1);
        try {
            return action.get();
        } finally {
            // The count goes down in finally, so it is restored even when the action throws.
            // Removing the value at zero leaves no state behind on reused threads.
            int depth = BYPASS_DEPTH.get() - 1;
            if (depth <= 0) {
                BYPASS_DEPTH.remove();
            } else {
                BYPASS_DEPTH.set(depth);
            }
        }
    }

    public static boolean isBypassActive() {
        return BYPASS_DEPTH.get() > 0;
    }
}
