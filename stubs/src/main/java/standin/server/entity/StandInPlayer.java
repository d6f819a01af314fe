// Stand-in: the server's player (written for this project from the plugin's calls; not the real API).
package standin.server.entity;

import java.util.Set;
import java.util.UUID;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;
import standin.server.StandInPermissible;
import standin.server.StandInServer;
import standin.server.inventory.StandInInventoryView;
import standin.server.inventory.StandInPlayerInventory;
import standin.server.world.StandInWorld;

/**
 * Online while the server lists it. What it is sent is printed as "[to NAME] text" (colour codes stripped, one line each);
 * it is not in a world's entity table but is counted among the entities of the world it stands in.
 */
public class StandInPlayer extends StandInLivingEntity implements Player {
    private final StandInServer server;
    private final String name;
    private final StandInPermissible permissions = new StandInPermissible(false);
    private StandInPlayerInventory inventory;
    private InventoryView openView;
    private final String locale = "en_us";
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            StringBuilder text = new StringBuilder();
            for (BaseComponent c : components) appendPlain(c, null, text);
            send(text.toString());
        }
    };

    public StandInPlayer(StandInServer server, String name, UUID uuid) {
        super(EntityType.PLAYER, uuid, ((StandInWorld) server.getWorlds().get(0)).getSpawnLocation(), 20.0, 0.1, -1);
        this.server = server;
        this.name = name;
        getWorld().getChunkAt(getLocation());
    }

    @Override public String getName() { return name; }

    @Override public boolean isOnline() { return server.getPlayer(getUniqueId()) != null; }

    @Override public Player getPlayer() { return server.getPlayer(getUniqueId()); }

    /** Only a player who joined gets a player object. */
    @Override public boolean hasPlayedBefore() { return true; }

    @Override public boolean isDead() { return getHealth() <= 0; }

    @Override public boolean isValid() { return isOnline() && !isDead(); }

    /** As on Bukkit: the same player id (and, between player objects, the same entity id). */
    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer p && p.getUniqueId().equals(getUniqueId()) && (!(o instanceof StandInPlayer s) || s.getEntityId() == getEntityId());
    }

    @Override public int hashCode() { return getUniqueId().hashCode(); }

    @Override public void remove() { throw new UnsupportedOperationException("Cannot remove player " + name); }

    @Override public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }

    /** Dismounts first; fails while carrying passengers; loads the target chunk. */
    @Override
    public boolean teleport(Location target) {
        if (target == null || target.getWorld() == null || !getPassengers().isEmpty()) return false;
        leaveVehicle();
        ((StandInWorld) target.getWorld()).getChunkAt(target);
        setLocation(target);
        return true;
    }

    /** Respawns at the first world's spawn with full health. */
    @Override
    protected void afterDeath() {
        leaveVehicle();
        resetHealth();
        setLocation(((StandInWorld) server.getWorlds().get(0)).getSpawnLocation());
    }

    // --- messages

    @Override
    public void sendMessage(String message) { send(message); }

    private void send(String text) {
        if (!isOnline()) return;
        for (String line : String.valueOf(text).split("\n", -1)) server.println("[to " + name + "] " + StandInServer.plain(line));
    }

    /** A component's text, then its click event's value in brackets unless the parent had the same one. */
    private static void appendPlain(BaseComponent c, ClickEvent inherited, StringBuilder out) {
        ClickEvent click = c.getClickEvent() != null ? c.getClickEvent() : inherited;
        if (c instanceof TextComponent t) {
            out.append(t.getText());
            if (t.getExtra() != null) for (BaseComponent e : t.getExtra()) appendPlain(e, click, out);
        } else {
            out.append(c.toPlainText());
        }
        if (c.getClickEvent() != null && !c.getClickEvent().equals(inherited)) out.append(" [").append(c.getClickEvent().getValue()).append("]");
    }

    @Override public Spigot spigot() { return spigot; }

    @Override public String getLocale() { return locale; }

    // --- permissions

    public void setOp(boolean value) { permissions.setOp(value); }

    /** Host helper (console perm): an explicit permission value. */
    public void setPermission(String node, boolean value) { permissions.setPermission(node, value); }

    @Override public boolean hasPermission(String node) { return permissions.hasPermission(node); }

    @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() { return permissions.getEffectivePermissions(); }

    // --- inventories

    @Override
    public PlayerInventory getInventory() {
        if (inventory == null) inventory = new StandInPlayerInventory(this);
        return inventory;
    }

    @Override public InventoryView getOpenInventory() { return openView; }

    @Override
    public InventoryView openInventory(Inventory top) {
        openView = new StandInInventoryView(this, top);
        return openView;
    }

    @Override public void closeInventory() { openView = null; }

    /** There is no client to resend the inventory to. */
    @Override public void updateInventory() { }
}
