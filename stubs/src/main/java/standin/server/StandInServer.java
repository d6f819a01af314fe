// Stand-in: the server itself; all output goes through println (written for this project from the plugin's calls; not the real API).
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import standin.server.entity.StandInOfflinePlayer;
import standin.server.inventory.StandInInventory;
import standin.server.world.StandInWorld;

public class StandInServer implements Server {
    private static final Pattern COLOUR = Pattern.compile("(?i)[\u00A7&][0-9A-FK-ORX]");
    private final File serverFolder;
    private final File pluginsFolder;
    private final PrintStream out;
    private final Logger logger;
    private final StandInPluginManager pluginManager;
    private final StandInScheduler scheduler;
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInConsoleSender console;
    private final Map<UUID, Player> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, String> known = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, World> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, PluginCommand> commands = Collections.synchronizedMap(new LinkedHashMap<>());
    private final AtomicInteger entityIds = new AtomicInteger(1);
    private volatile Thread mainThread = Thread.currentThread();

    public StandInServer(File serverFolder, PrintStream out) {
        this.serverFolder = serverFolder;
        this.pluginsFolder = new File(serverFolder, "plugins");
        this.out = out;
        pluginsFolder.mkdirs();
        Bukkit.setServer(this);
        logger = createLogger("Server");
        pluginManager = new StandInPluginManager(this);
        scheduler = new StandInScheduler(this);
        console = new StandInConsoleSender(this);
        addWorld(new StandInWorld(this, "world"));
        YamlConfiguration cache = YamlConfiguration.loadConfiguration(new File(serverFolder, "usercache.yml"));
        for (String id : cache.getKeys(false)) known.put(UUID.fromString(id), cache.getString(id));
    }

    /** The one place all output goes (player messages, inventories, logs, console messages). */
    public void println(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    /** Text without colour codes (section sign or ampersand). */
    public static String plain(String text) { return text == null ? "" : COLOUR.matcher(text).replaceAll(""); }

    /** A logger whose records are printed as "[name] message" ("[name] WARNING: message" above INFO), stack traces after. */
    public Logger createLogger(String name) {
        Logger log = new Logger(name, null) {
        };
        log.setUseParentHandlers(false);
        log.setLevel(Level.ALL);
        log.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord r) {
                if (r.getLevel().intValue() < Level.INFO.intValue()) return;
                String level = r.getLevel().intValue() > Level.INFO.intValue() ? r.getLevel().getName() + ": " : "";
                println("[" + name + "] " + level + formatter.formatMessage(r));
                if (r.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(trace));
                    for (String l : trace.toString().split("\\R")) println(l);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return log;
    }

    /** One tick on the calling thread, which is the main thread from now on. */
    public void tick() {
        mainThread = Thread.currentThread();
        scheduler.tick();
    }

    public File getServerFolder() { return serverFolder; }

    /** Entity ids count from 1 in each server. */
    public int nextEntityId() { return entityIds.getAndIncrement(); }

    public File getPluginsFolder() { return pluginsFolder; }

    /** Adds an already-constructed stand-in of another plugin and enables it. */
    public void registerStandInPlugin(Plugin plugin) {
        if (!(plugin instanceof StandInPlugin p)) throw new IllegalArgumentException(plugin + " is not a StandInPlugin");
        pluginManager.addPlugin(p, p::setEnabledFlag);
        pluginManager.enablePlugin(p);
    }

    // --- players and worlds

    public void addPlayer(Player player) {
        online.put(player.getUniqueId(), player);
        known.put(player.getUniqueId(), player.getName());
        // As a server's user cache: names of players who ever joined are known after a restart.
        YamlConfiguration cache = new YamlConfiguration();
        synchronized (known) {
            known.forEach((id, name) -> cache.set(id.toString(), name));
        }
        try {
            cache.save(new File(serverFolder, "usercache.yml"));
        } catch (IOException e) {
            logger.warning("Could not save usercache.yml: " + e.getMessage());
        }
    }

    public void removePlayer(Player player) { online.remove(player.getUniqueId()); }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return Collections.unmodifiableList(new ArrayList<>(online.values()));
        }
    }

    @Override
    public Player getPlayer(UUID id) { return online.get(id); }

    @Override
    public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new StandInOfflinePlayer(id, known.get(id));
    }

    /** An online or remembered player of that name, else a new one with the offline-mode id for the name. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        synchronized (known) {
            for (Map.Entry<UUID, String> e : known.entrySet()) {
                if (e.getValue() != null && e.getValue().equalsIgnoreCase(name)) return new StandInOfflinePlayer(e.getKey(), e.getValue());
            }
        }
        return new StandInOfflinePlayer(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        List<OfflinePlayer> result = new ArrayList<>();
        synchronized (known) {
            for (UUID id : known.keySet()) result.add(getOfflinePlayer(id));
        }
        return result.toArray(new OfflinePlayer[0]);
    }

    public void addWorld(World world) { worlds.put(world.getName().toLowerCase(Locale.ROOT), world); }

    @Override
    public World getWorld(String name) { return worlds.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public List<World> getWorlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    // --- server parts

    @Override
    public String getName() { return "StandIn"; }

    /**
     * A fixed name and version string, whatever the host runs on.
     */
    @Override
    public String getVersion() { return "standin-1.0 (MC: 1.20.4)"; }

    /**
     * Always offline mode, unlike a server, which takes it from its configuration, so
     * getOfflinePlayer(String) for an unknown name falls back to the name-based offline id.
     */
    @Override
    public boolean getOnlineMode() { return false; }

    @Override
    public StandInPluginManager getPluginManager() { return pluginManager; }

    @Override
    public StandInScheduler getScheduler() { return scheduler; }

    @Override
    public StandInServicesManager getServicesManager() { return servicesManager; }

    @Override
    public String getUpdateFolder() { return "update"; }

    @Override
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) { return new StandInInventory(owner, size, title); }

    @Override
    public Logger getLogger() { return logger; }

    public StandInConsoleSender getConsoleSender() { return console; }

    // --- commands

    /** Registers a plugin command under its name, "plugin:name" and its aliases (an alias never replaces a taken label). */
    public void registerCommand(PluginCommand command) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        commands.put(command.getPlugin().getName().toLowerCase(Locale.ROOT) + ":" + name, command);
        commands.putIfAbsent(name, command);
        for (String alias : command.getAliases()) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
    }

    @Override
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** Runs "label args..." (a leading slash is ignored) like the server: permission, executor, usage on false. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        // Only commands added through registerCommand can be found, with no built-in ones such as
        // version or plugins that Bukkit's command map registers, so a typed "/help" gets the
        // unknown-command reply that points to it.
        PluginCommand command = parts.length == 0 ? null : getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            return true;
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + line + "' in " + command.getPlugin().getDescription().getFullName(), e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** Completions for a partly typed line: command labels for the first word, else what the command offers. */
    public List<String> tabComplete(CommandSender sender, String partialLine) {
        String line = partialLine.startsWith("/") ? partialLine.substring(1) : partialLine;
        List<String> result = new ArrayList<>();
        int space = line.indexOf(' ');
        if (space < 0) {
            synchronized (commands) {
                for (Map.Entry<String, PluginCommand> e : commands.entrySet()) {
                    if (e.getKey().startsWith(line.toLowerCase(Locale.ROOT)) && allowed(sender, e.getValue())) result.add(e.getKey());
                }
            }
            return result;
        }
        PluginCommand command = getPluginCommand(line.substring(0, space));
        if (command == null || !allowed(sender, command)) return result;
        String[] args = line.substring(space + 1).split(" ", -1);
        try {
            result.addAll(command.tabComplete(sender, line.substring(0, space), args));
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Unhandled exception during tab completion for command '/" + line + "' in plugin "
                    + command.getPlugin().getDescription().getFullName(), e);
        }
        return result;
    }

    private static boolean allowed(CommandSender sender, Command command) {
        String permission = command.getPermission();
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) if (sender.hasPermission(p)) return true;
        return false;
    }
}
