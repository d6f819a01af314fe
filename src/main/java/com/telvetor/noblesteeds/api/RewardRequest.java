/*
 * A command to grant a mount to a recipient.
 */
package com.telvetor.noblesteeds.api;

import java.util.Objects;
import java.util.UUID;

/** Validated reward grant command. */
public record RewardRequest(String rewardKey, UUID recipient, MountTemplate mount, MountDestination destination,
                            String sourceLabel) {

    /**
     * rewardKey, recipient, mount and destination must be non-null. A null sourceLabel becomes an
     * empty string.
     */
    public RewardRequest {
        Objects.requireNonNull(rewardKey);
        Objects.requireNonNull(recipient);
        Objects.requireNonNull(mount);
        Objects.requireNonNull(destination);
        sourceLabel = sourceLabel == null ? "" : sourceLabel;
    }
}
