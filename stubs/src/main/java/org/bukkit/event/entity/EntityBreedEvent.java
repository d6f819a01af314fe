// Stand-in: Bukkit's EntityBreedEvent (written for this project from the plugin's calls; not the real API).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityBreedEvent extends EntityEvent implements Cancellable {
    private final LivingEntity mother;
    private final LivingEntity father;
    private final LivingEntity breeder;

    /**
     * Unlike Bukkit's constructor, this one takes no bred-with item or experience amount, so the
     * event carries neither.
     */
    public EntityBreedEvent(LivingEntity child, LivingEntity mother, LivingEntity father, LivingEntity breeder) {
        super(child);
        this.mother = mother;
        this.father = father;
        this.breeder = breeder;
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }

    public LivingEntity getMother() { return mother; }

    public LivingEntity getFather() { return father; }

    public LivingEntity getBreeder() { return breeder; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
}
