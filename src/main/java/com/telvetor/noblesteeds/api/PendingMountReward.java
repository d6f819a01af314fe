/*
 * A reward awaiting claim, with its template, requested destination, state and creation time.
 */
package com.telvetor.noblesteeds.api;

import java.util.UUID;

public record PendingMountReward(UUID rewardId, UUID recipient, String source, MountTemplate mount,
                                 MountDestination requestedDestination, String state, long createdAt) {
}
