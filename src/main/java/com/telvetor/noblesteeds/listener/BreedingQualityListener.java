package com.telvetor.noblesteeds.listener;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.util.BreedingQualityUtil;

import org.bukkit.entity.AbstractHorse;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityBreedEvent;

/**
 * Gives a newborn foal its breeding quality from its parents and records its lineage.
 */
public final class BreedingQualityListener implements Listener {
    private final NobleSteedsPlugin plugin;

    public BreedingQualityListener(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs at MONITOR, once no other handler can cancel the birth. The quality is tagged on the
     * foal, so a later claim reads it; an ineligible foal such as a mule gets no tag. Lineage is
     * recorded even when breeding quality is disabled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreed(EntityBreedEvent event) {
        if (!(event.getEntity() instanceof AbstractHorse child)
                || !(event.getMother() instanceof AbstractHorse mother)
                || !(event.getFather() instanceof AbstractHorse father)) {
            return;
        }
        double quality = BreedingQualityUtil.generateOffspringQuality(plugin,
                parentQuality(mother), parentQuality(father));
        BreedingQualityUtil.setTaggedQuality(plugin, child, quality);
        plugin.getMountRecords().recordBirth(child, mother, father);
    }

    /**
     * A claimed parent counts with its saved quality; an unclaimed one with its tag, which is
     * generated and stored on first use.
     */
    private double parentQuality(AbstractHorse parent) {
        ClaimedHorse saved = plugin.getHorseStorageManager().getClaimedHorse(parent.getUniqueId());
        return saved != null ? saved.getBreedingQuality() : BreedingQualityUtil.getOrGenerate(plugin, parent);
    }
}
