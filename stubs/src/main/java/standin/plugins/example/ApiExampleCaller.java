// Stand-in: an example caller playing another plugin that uses NobleSteeds' public API (written for this project from the plugin's calls; not the real API).
package standin.plugins.example;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.RegisteredListener;
import standin.server.StandInPlugin;
import standin.server.StandInServer;

/**
 * Another plugin's view of NobleSteeds: it has no compile-time API types, so it finds the service through the
 * ServicesManager by the API's class name and calls it by reflection. Console lines `api ...` hand on to {@link #handle}.
 */
public class ApiExampleCaller extends StandInPlugin implements Listener {
    private static final String API = "com.telvetor.noblesteeds.api.";
    private static final String USAGE = "api grant NAME TYPE KEY [active|stored] [STAT] (the mount is named KEY) | api mounts NAME | api listings"
            + " | api rename NAME MOUNT NEW NAME | api call|stable|store|restore NAME MOUNT | api menu NAME ACTIVE|STORAGE|MARKET|SHOP|REWARDS"
            + " | api cancel on|off   (MOUNT: a mount id or the mount's name)";
    private volatile boolean cancelActions;

    public ApiExampleCaller(StandInServer server) { super(server, "ApiExample", "1.0"); }

    @Override
    public void onEnable() { getServer().getPluginManager().registerEvents(this, this); }

    /** Once NobleSteeds is enabled, listens to its three API events, by class name. */
    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) throws ReflectiveOperationException {
        if (!event.getPlugin().getName().equals("NobleSteeds")) return;
        Method handler = getClass().getMethod("onApiEvent", Event.class);
        for (String name : List.of("MountActionEvent", "MountOperationCompletedEvent", "MountChangedEvent")) {
            Class<? extends Event> type = apiClass("event." + name).asSubclass(Event.class);
            ((HandlerList) type.getMethod("getHandlerList").invoke(null)).register(new RegisteredListener(this, this, handler, type, EventPriority.NORMAL, false));
        }
    }

    public void onApiEvent(Event event) throws ReflectiveOperationException {
        if (event instanceof Cancellable c && cancelActions) c.setCancelled(true);
        Object detail = event instanceof Cancellable c ? call(event, "getMountId") + (c.isCancelled() ? " (cancelled)" : "")
                : event.getEventName().equals("MountChangedEvent") ? call(call(event, "getMount"), "name") + " " + call(call(event, "getMount"), "status")
                : call(event, "getResult");
        say("event " + event.getEventName() + " " + call(event, "getAction") + " " + detail);
    }

    /** Runs one console line `api ...`, printing each result as `[api] ...`. */
    public void handle(String line) {
        String[] w = line.strip().split("\\s+");
        try {
            Object api = getServer().getServicesManager().load(apiClass("NobleSteedsApi"));
            if (api == null) say("NobleSteedsApi is not registered");
            else if (w.length == 3 && w[1].equals("cancel")) say("cancel MountActionEvent: " + (cancelActions = w[2].equals("on")));
            else if (w.length == 2 && w[1].equals("listings")) ((List<?>) call(api, "listings")).forEach(l -> say("listing " + l));
            else if (w.length == 3 && w[1].equals("mounts")) ((List<?>) call(api, "mounts", owner(w[2]))).forEach(m -> say("mount " + m));
            else if (w.length >= 5 && w[1].equals("grant")) {
                double stat = w.length > 6 ? Double.parseDouble(w[6]) : 50;
                Object mount = apiClass("MountTemplate").getConstructors()[0].newInstance(w[3], null, w[4], stat, stat, stat, null);
                Object destination = apiClass("MountDestination").getMethod("valueOf", String.class).invoke(null, w.length > 5 ? w[5].toUpperCase() : "ACTIVE");
                Object request = apiClass("RewardRequest").getConstructors()[0].newInstance(w[4], owner(w[2]), mount, destination, "Example quest");
                print("grant", call(api, "grantMount", this, request));
            } else if (w.length >= 4 && w[1].equals("menu")) {
                print("menu", call(api, "openMenu", player(w[2]), apiClass("NobleSteedsApi$Menu").getMethod("valueOf", String.class).invoke(null, w[3].toUpperCase())));
            } else if (w.length >= 5 && w[1].equals("rename")) {
                print("rename", call(api, "rename", player(w[2]), mountId(api, w[2], w[3]), line.strip().split("\\s+", 5)[4]));
            } else if (w.length >= 4 && List.of("call", "stable", "store", "restore").contains(w[1])) {
                print(w[1], call(api, w[1].equals("stable") ? "sendToStable" : w[1], player(w[2]), mountId(api, w[2], w[3])));
            } else say("usage: " + USAGE);
        } catch (InvocationTargetException e) {
            say("refused: " + e.getCause());
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            say("failed: " + e);
        }
    }

    private Class<?> apiClass(String name) throws ClassNotFoundException {
        return Class.forName(API + name, true, getServer().getPluginManager().getPlugin("NobleSteeds").getClass().getClassLoader());
    }

    /** Calls the public method of that name and argument count. */
    private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        for (Method m : target.getClass().getMethods()) if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(target, args);
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }

    private void print(String what, Object future) {
        ((CompletableFuture<?>) future).whenComplete((result, error) -> say(what + ": " + (error != null ? error : result)));
    }

    private UUID owner(String name) { return getServer().getOfflinePlayer(name).getUniqueId(); }

    private Player player(String name) { return getServer().getPlayerExact(name); }

    /** The id as given, or the id of the owner's mount with that name. */
    private UUID mountId(Object api, String owner, String mount) throws ReflectiveOperationException {
        if (mount.matches("[0-9a-fA-F-]{36}")) return UUID.fromString(mount);
        for (Object m : (List<?>) call(api, "mounts", owner(owner)))
            if (StandInServer.plain((String) call(m, "name")).equalsIgnoreCase(mount)) return (UUID) call(m, "mountId");
        return null;
    }

    private void say(String text) { getServer().println("[api] " + text); }
}
