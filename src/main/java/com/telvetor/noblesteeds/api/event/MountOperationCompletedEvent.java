/*
 * A Bukkit event pairing an OperationResult with the API action that produced it. It cannot be
 * cancelled, and it holds only its two final fields.
 */
package com.telvetor.noblesteeds.api.event;

import com.telvetor.noblesteeds.api.OperationResult;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class MountOperationCompletedEvent extends Event {
    /**
     * These actions include CALL, STABLE and OPEN_MENU, which MountActionEvent.Action lacks.
     * RELOCATE exists only there.
     */
    public enum Action {GRANT, CLAIM, RENAME, CALL, STABLE, STORE, RESTORE, OPEN_MENU}

    private static final HandlerList HANDLERS = new HandlerList();
    private final Action action;
    private final OperationResult result;

    public MountOperationCompletedEvent(Action action, OperationResult result) {
        this.action = action;
        this.result = result;
    }

    public Action getAction() {
        return action;
    }

    public OperationResult getResult() {
        return result;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
