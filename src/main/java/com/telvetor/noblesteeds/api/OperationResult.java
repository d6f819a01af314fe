/*
 * Reports an operation's outcome as a status plus optional related IDs.
 */
package com.telvetor.noblesteeds.api;

import java.util.UUID;

/** Structured result of an API operation. */
public record OperationResult(UUID operationId, Status status, UUID mountId, UUID rewardId) {

    public enum Status {
        SUCCESS,
        ALREADY_GRANTED,
        PENDING_CAPACITY,
        LIMIT_REACHED,
        QUEUE_FULL,
        INVALID_STATS,
        INVALID_REQUEST,
        REQUEST_CONFLICT,
        NOT_FOUND,
        NOT_OWNER,
        NO_PERMISSION,
        BUSY,
        DISABLED,
        CANCELLED,
        FAILED,
        REVIEW_REQUIRED
    }

    /**
     * Only SUCCESS and ALREADY_GRANTED count as delivered. The other fourteen statuses return
     * false, and so does a null status.
     */
    public boolean delivered() {
        return status == Status.SUCCESS || status == Status.ALREADY_GRANTED;
    }
}
