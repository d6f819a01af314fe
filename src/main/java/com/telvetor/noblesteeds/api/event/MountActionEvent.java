/*
 * A cancellable Bukkit event carrying a mount ID, the acting player's UUID and one of six actions.
 * Listeners can cancel it through setCancelled. The cancelled flag is plain mutable state on each
 * event instance.
 */
package com.telvetor.noblesteeds.api.event;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Cancellable pre-operation signal. */
public final class MountActionEvent extends Event implements Cancellable {
    public enum Action {GRANT, CLAIM, RENAME, RELOCATE, STORE, RESTORE}

    /**
     * A single HandlerList is shared by every instance. Bukkit finds it through the static
     * getHandlerList when listeners register.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID mountId;
    private final UUID actor;
    private final Action action;
    private boolean cancelled;

    public MountActionEvent(UUID mountId, UUID actor, Action action) {
        this.mountId = mountId;
        this.actor = actor;
        this.action = action;
    }

    public UUID getMountId() {
        return mountId;
    }

    public UUID getActor() {
        return actor;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit requires this static accessor and calls it reflectively, so removing it breaks
     * listener registration.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
