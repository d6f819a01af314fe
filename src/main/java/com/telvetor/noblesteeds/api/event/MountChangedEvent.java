/*
 * A Bukkit event carrying a mount snapshot and a free-form action label.
 */
package com.telvetor.noblesteeds.api.event;

import com.telvetor.noblesteeds.api.MountSnapshot;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class MountChangedEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final MountSnapshot mount;
    /**
     * The action is a plain String, unlike the enum actions of the other events, so listeners
     * compare text.
     */
    private final String action;

    public MountChangedEvent(MountSnapshot mount, String action) {
        this.mount = mount;
        this.action = action;
    }

    public MountSnapshot getMount() {
        return mount;
    }

    public String getAction() {
        return action;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
