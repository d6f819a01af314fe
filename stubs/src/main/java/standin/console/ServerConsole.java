// Stand-in: the server console that plays the server for the plugin (written for this project from the plugin's calls; not the real API).
package standin.console;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import me.clip.placeholderapi.PlaceholderAPI;
import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import standin.plugins.citizens.CitizensStandIn;
import standin.plugins.example.ApiExampleCaller;
import standin.plugins.healthbar.HealthBarStandIn;
import standin.plugins.mailboxgui.MailboxStandIn;
import standin.plugins.placeholderapi.PlaceholderApiStandIn;
import standin.plugins.vault.VaultStandIn;
import standin.server.StandInPluginLoader;
import standin.server.StandInServer;
import standin.server.entity.StandInActions;
import standin.server.entity.StandInPlayer;
import standin.server.inventory.StandInInventoryView;
import standin.server.world.StandInWorld;

/** Boots a stand-in server with the plugin, ticks it 20 times a second and runs one input line at a time between ticks. */
public final class ServerConsole {
    private static final String EOF = new String("<end of input>");
    private static final long TICK_NANOS = 50_000_000L;
    private static final String LINES = "join NAME [op] | quit NAME | as NAME <command> | tab NAME <partial> | chat NAME <text>"
            + " | click NAME SLOT [left|right|shift-left|shift-right] | close NAME | look NAME | spawn NAME TYPE [tamed] | tame NAME ID"
            + " | ride NAME ID | dismount NAME | interact NAME ID | hit NAME ID AMOUNT | damage ID AMOUNT | kill ID"
            + " | breed NAME MOTHER FATHER | give NAME MATERIAL [AMOUNT] | hand NAME MATERIAL [AMOUNT] | money NAME [AMOUNT]"
            + " | perm NAME NODE [true|false] | tp NAME X Y Z [WORLD] | chunk load|unload WORLD CX CZ | npc create NAME"
            + " | npc click NAME ID | npc left NAME | papi NAME <text> | mail NAME | api ... (example API caller) | cancel-spawns | entities | wait TICKS"
            + " | stop | <console command>";

    private final StandInServer server;
    private final VaultStandIn vault;
    private final CitizensStandIn citizens;
    private final MailboxStandIn mailbox;
    private final ApiExampleCaller apiCaller;
    private final List<Plugin> standIns;
    private final Map<UUID, Object[]> shown = new HashMap<>();
    private JavaPlugin plugin;
    private long ticks;
    private long waitUntil;

    private ServerConsole(File pluginFile, File serverFolder, PrintStream out, URL... extraClasspath) throws IOException {
        serverFolder.mkdirs();
        File bstats = new File(serverFolder, "plugins/bStats/config.yml");
        if (!bstats.exists()) { // an offline server's admin turns bStats off
            bstats.getParentFile().mkdirs();
            Files.writeString(bstats.toPath(), "enabled: false\n");
        }
        server = new StandInServer(serverFolder, out);
        vault = new VaultStandIn(server);
        citizens = new CitizensStandIn(server);
        mailbox = new MailboxStandIn(server);
        apiCaller = new ApiExampleCaller(server);
        standIns = List.of(vault, citizens, new PlaceholderApiStandIn(server), mailbox, new HealthBarStandIn(server), apiCaller);
        standIns.forEach(server::registerStandInPlugin);
        for (World world : server.getWorlds()) ((StandInWorld) world).loadEntities(); // the worlds as last saved
        StandInPluginLoader loader = new StandInPluginLoader(server);
        if (pluginFile.isFile()) pluginFile = install(pluginFile, server.getPluginsFolder());
        try {
            plugin = loader.load(pluginFile, server.getPluginsFolder(), extraClasspath);
        } catch (RuntimeException e) {
            say("could not load " + pluginFile + ": " + e.getMessage() + (e.getCause() == null ? "" : " (" + e.getCause() + ")"));
        }
        if (plugin != null) loader.enable(plugin);
        printViews();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: ServerConsole <plugin jar or classes dir> <server folder>");
            System.exit(2);
        }
        run(new File(args[0]), new File(args[1]), new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
        System.exit(0);
    }

    /** Runs the server until `stop` or the end of the input, then disables the plugin and the stand-ins (Citizens saves its store) and saves the worlds. */
    public static void run(File plugin, File serverFolder, BufferedReader in, PrintStream out, URL... extraClasspath) throws IOException {
        ServerConsole console = new ServerConsole(plugin, serverFolder, out, extraClasspath);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                console.say("input failed: " + e);
            }
            lines.add(EOF);
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();
        console.loop(lines);
        console.shutdown();
    }

    private void loop(BlockingQueue<String> lines) {
        long nextTick = System.nanoTime() + TICK_NANOS;
        while (true) {
            long now = System.nanoTime();
            if (now >= nextTick) {
                server.tick();
                ticks++;
                printViews();
                nextTick = Math.max(nextTick + TICK_NANOS, System.nanoTime() - TICK_NANOS);
                continue;
            }
            if (ticks < waitUntil) {
                sleepNanos(nextTick - now);
                continue;
            }
            String line;
            try {
                line = lines.poll(nextTick - now, TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (line == null) continue;
            if (line == EOF) return;
            try {
                if (!handle(line.stripLeading())) return;
            } catch (RuntimeException e) {
                say("error in '" + line.strip() + "': " + e);
                server.getLogger().log(java.util.logging.Level.SEVERE, "Console line failed", e);
            }
            printViews();
        }
    }

    private void shutdown() {
        if (plugin != null) server.getPluginManager().disablePlugin(plugin);
        for (int i = standIns.size() - 1; i >= 0; i--) server.getPluginManager().disablePlugin(standIns.get(i)); // Citizens saves its store
        for (World world : server.getWorlds()) world.save();
        say("stopped");
    }

    /** As a server: the jar lives in plugins/, and a jar staged in plugins/update/ replaces it at startup. */
    private static File install(File jar, File pluginsFolder) throws IOException {
        File installed = new File(pluginsFolder, jar.getName());
        pluginsFolder.mkdirs();
        if (!installed.getCanonicalFile().equals(jar.getCanonicalFile())) {
            Files.copy(jar.toPath(), installed.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        File staged = new File(pluginsFolder, "update/" + jar.getName());
        if (staged.isFile()) Files.move(staged.toPath(), installed.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return installed;
    }

    private static void sleepNanos(long nanos) {
        try {
            TimeUnit.NANOSECONDS.sleep(Math.max(0, nanos));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void say(String text) { server.println("[console] " + text); }

    /** Prints each online player's open inventory when its rendering (or the view itself) changed since last printed. */
    private void printViews() {
        for (Player p : server.getOnlinePlayers()) {
            InventoryView view = p.getOpenInventory();
            List<String> lines = view instanceof StandInInventoryView ? StandInInventoryView.render(view) : null;
            Object[] last = shown.get(p.getUniqueId());
            if (lines == null) shown.remove(p.getUniqueId());
            else if (last == null || last[0] != view || !last[1].equals(lines)) {
                shown.put(p.getUniqueId(), new Object[] {view, lines});
                printView(p, lines);
            }
        }
    }

    private void printView(Player p, List<String> lines) {
        server.println("[" + p.getName() + " sees] " + lines.get(0));
        for (String l : lines.subList(1, lines.size())) server.println(l);
    }

    // --- lines

    /** Runs one line; false on `stop`. */
    private boolean handle(String line) {
        if (line.isBlank() || line.startsWith("#")) return true;
        String[] w = line.split("\\s+");
        String cmd = w[0].toLowerCase(Locale.ROOT);
        try {
            switch (cmd) {
                case "stop" -> { return false; }
                case "join" -> join(need(w, 2, "join NAME [op]")[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
                case "quit" -> quit(player(need(w, 2, "quit NAME")[1]));
                case "as" -> {
                    Player p = player(need(w, 3, "as NAME <command line>")[1]);
                    if (p != null) server.dispatchCommand(p, rest(line, 2));
                }
                case "tab" -> {
                    Player p = player(need(w, 2, "tab NAME <partial line>")[1]);
                    if (p != null) {
                        List<String> options = server.tabComplete(p, line.replaceFirst("^\\S+\\s+\\S+\\s?", ""));
                        server.println("[tab " + p.getName() + "] " + (options.isEmpty() ? "(none)" : String.join(", ", options)));
                    }
                }
                case "chat" -> chat(player(need(w, 3, "chat NAME <text>")[1]), rest(line, 2));
                case "click" -> click(need(w, 3, "click NAME SLOT [left|right|shift-left|shift-right]"));
                case "close" -> {
                    Player p = player(need(w, 2, "close NAME")[1]);
                    if (p != null) p.closeInventory();
                }
                case "look" -> {
                    Player p = player(need(w, 2, "look NAME")[1]);
                    if (p != null && p.getOpenInventory() instanceof StandInInventoryView view) printView(p, StandInInventoryView.render(view));
                    else if (p != null) say(p.getName() + " has no inventory open");
                }
                case "spawn" -> spawn(need(w, 3, "spawn NAME TYPE [tamed]"));
                case "tame" -> {
                    need(w, 3, "tame NAME ID");
                    Player p = player(w[1]);
                    Entity e = entity(w[2]);
                    if (p != null && e != null) result("tame #" + e.getEntityId(), StandInActions.tame(p, e));
                }
                case "ride" -> {
                    need(w, 3, "ride NAME ID");
                    Player p = player(w[1]);
                    Entity e = entity(w[2]);
                    if (p != null && e != null) result(p.getName() + " rides #" + e.getEntityId(), StandInActions.ride(p, e));
                }
                case "dismount" -> {
                    Player p = player(need(w, 2, "dismount NAME")[1]);
                    if (p != null) result(p.getName() + " dismounts", StandInActions.dismount(p));
                }
                case "interact" -> {
                    need(w, 3, "interact NAME ID");
                    Player p = player(w[1]);
                    Entity e = entity(w[2]);
                    if (p != null && e != null) result(p.getName() + " interacts with #" + e.getEntityId(), StandInActions.interact(p, e));
                }
                case "hit" -> {
                    need(w, 4, "hit NAME ID AMOUNT");
                    Player p = player(w[1]);
                    Entity e = entity(w[2]);
                    double amount = Double.parseDouble(w[3]);
                    if (p != null && e != null) result(p.getName() + " hits #" + e.getEntityId(), StandInActions.damage(e, p, amount));
                }
                case "damage" -> {
                    need(w, 3, "damage ID AMOUNT");
                    Entity e = entity(w[1]);
                    double amount = Double.parseDouble(w[2]);
                    if (e != null) result("damage #" + e.getEntityId(), StandInActions.damage(e, null, amount));
                }
                case "kill" -> {
                    Entity e = entity(need(w, 2, "kill ID")[1]);
                    if (e instanceof LivingEntity living) {
                        StandInActions.kill(living);
                        say("killed #" + e.getEntityId());
                    } else if (e != null) say("#" + e.getEntityId() + " is not a living entity");
                }
                case "breed" -> breed(need(w, 4, "breed NAME MOTHER FATHER"));
                case "give", "hand" -> give(need(w, 3, cmd + " NAME MATERIAL [AMOUNT]"), cmd.equals("hand"));
                case "money" -> money(need(w, 2, "money NAME [AMOUNT]"));
                case "perm" -> {
                    need(w, 3, "perm NAME NODE [true|false]");
                    if (player(w[1]) instanceof StandInPlayer p) {
                        boolean value = w.length < 4 || Boolean.parseBoolean(w[3]);
                        p.setPermission(w[2], value);
                        say(p.getName() + " " + w[2] + " = " + value);
                    }
                }
                case "tp" -> tp(need(w, 5, "tp NAME X Y Z [WORLD]"));
                case "chunk" -> chunk(need(w, 5, "chunk load|unload WORLD CX CZ"));
                case "npc" -> npc(need(w, 3, "npc create NAME | npc click NAME ID | npc left NAME"));
                case "papi" -> {
                    need(w, 3, "papi NAME <text>");
                    Player online = server.getPlayerExact(w[1]);
                    String text = PlaceholderAPI.setPlaceholders(online != null ? online : server.getOfflinePlayer(w[1]), rest(line, 2));
                    server.println("[papi " + w[1] + "] " + text);
                }
                case "mail" -> mail(need(w, 2, "mail NAME")[1]);
                case "api" -> apiCaller.handle(line);
                case "entities" -> entities();
                case "cancel-spawns" -> { // another plugin (spawn protection) cancels every creature spawn from now on
                    server.getPluginManager().registerEvents(new org.bukkit.event.Listener() {
                        @org.bukkit.event.EventHandler
                        public void cancel(org.bukkit.event.entity.CreatureSpawnEvent event) { event.setCancelled(true); }
                    }, apiCaller);
                    say("creature spawns are cancelled by " + apiCaller.getName());
                }
                case "wait" -> waitUntil = ticks + Long.parseLong(need(w, 2, "wait TICKS")[1]);
                default -> {
                    String label = w[0].startsWith("/") ? w[0].substring(1) : w[0];
                    // Only commands registered by a plugin run from the console here; a server
                    // also has built-in commands and answers an unknown one itself, not with this
                    // list of console lines.
                    if (server.getPluginCommand(label) != null) server.dispatchCommand(server.getConsoleSender(), line);
                    else say("unknown line '" + line + "'; lines: " + LINES);
                }
            }
        } catch (Usage u) {
            say("usage: " + u.getMessage());
        } catch (NumberFormatException e) {
            say("not a number in '" + line + "'");
        }
        return true;
    }

    private static final class Usage extends RuntimeException {
        Usage(String usage) { super(usage, null, false, false); }
    }

    private static String[] need(String[] w, int count, String usage) {
        if (w.length < count) throw new Usage(usage);
        return w;
    }

    /** The line after its first n words, as typed. */
    private static String rest(String line, int n) {
        String r = line;
        for (int i = 0; i < n; i++) r = r.strip().replaceFirst("^\\S+", "");
        return r.strip();
    }

    private void result(String what, boolean done) { say(what + ": " + (done ? "done" : "cancelled")); }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) say(name + " is not online");
        return p;
    }

    private Entity entity(String id) {
        int n = Integer.parseInt(id.startsWith("#") ? id.substring(1) : id);
        for (World world : server.getWorlds()) {
            Entity e = ((StandInWorld) world).getEntityById(n);
            if (e != null) return e;
        }
        say("no entity #" + n);
        return null;
    }

    private void join(String name, boolean op) {
        if (server.getPlayerExact(name) != null) {
            say(name + " is already online");
            return;
        }
        StandInPlayer p = new StandInPlayer(server, name, server.getOfflinePlayer(name).getUniqueId());
        p.setOp(op);
        server.addPlayer(p);
        // Only PlayerJoinEvent is fired for a join here, whereas a server fires
        // AsyncPlayerPreLoginEvent and PlayerLoginEvent before it, so listeners on those login
        // events never run in this console.
        PlayerJoinEvent event = new PlayerJoinEvent(p, name + " joined the game");
        server.getPluginManager().callEvent(event);
        if (event.getJoinMessage() != null) server.println(StandInServer.plain(event.getJoinMessage()));
    }

    private void quit(Player p) {
        if (p == null) return;
        if (p.getOpenInventory() != null) p.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(p, p.getName() + " left the game");
        server.getPluginManager().callEvent(event);
        server.removePlayer(p);
        shown.remove(p.getUniqueId());
        if (event.getQuitMessage() != null) server.println(StandInServer.plain(event.getQuitMessage()));
    }

    /** Fired off the main thread, as the server does; the main thread waits for it. */
    private void chat(Player p, String text) {
        if (p == null) return;
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, text, new LinkedHashSet<>(server.getOnlinePlayers()));
        Thread chat = new Thread(() -> server.getPluginManager().callEvent(event), "chat-" + p.getName());
        chat.start();
        try {
            // The main thread blocks until every chat listener has returned, so no tick runs
            // meanwhile; on a server the main thread keeps ticking while the async chat event is
            // handled.
            chat.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The formatted line goes once to the console and uses the player's name; a server formats
        // it with the display name and sends it to each player in getRecipients(), a set that is
        // not used here.
        if (!event.isCancelled()) server.println(StandInServer.plain(String.format(event.getFormat(), p.getName(), event.getMessage())));
    }

    private void click(String[] w) {
        Player p = player(w[1]);
        if (p == null) return;
        int slot = Integer.parseInt(w[2]);
        ClickType type = switch (w.length > 3 ? w[3].toLowerCase(Locale.ROOT) : "left") {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift-left" -> ClickType.SHIFT_LEFT;
            case "shift-right" -> ClickType.SHIFT_RIGHT;
            default -> throw new Usage("click NAME SLOT [left|right|shift-left|shift-right]");
        };
        if (StandInInventoryView.click(p, slot, type) == null) say(p.getName() + " has no inventory open");
    }

    private void spawn(String[] w) {
        Player p = player(w[1]);
        EntityType type = enumValue(EntityType.class, w[2], "spawn NAME TYPE [tamed]");
        if (p == null) return;
        Location at = p.getLocation().clone().add(0, 0, 3);
        Entity e = at.getWorld().spawnEntity(at, type);
        if (!e.isValid()) {
            say("spawn of " + type + " cancelled");
            return;
        }
        say("spawned " + type + " #" + e.getEntityId());
        if (w.length > 3 && w[3].equalsIgnoreCase("tamed")) result("tame #" + e.getEntityId(), StandInActions.tame(p, e));
    }

    private void breed(String[] w) {
        Player p = player(w[1]);
        Entity mother = entity(w[2]);
        Entity father = entity(w[3]);
        if (p == null || mother == null || father == null) return;
        if (!(mother instanceof LivingEntity m) || !(father instanceof LivingEntity f)) {
            say("parents must be living entities");
            return;
        }
        LivingEntity foal = StandInActions.breed(p, m, f);
        if (foal == null) say("breeding cancelled");
        else say("born " + foal.getType() + " #" + foal.getEntityId());
    }

    private void give(String[] w, boolean hand) {
        Player p = player(w[1]);
        Material material = Material.matchMaterial(w[2]);
        if (material == null || !material.isItem()) throw new Usage((hand ? "hand" : "give") + " NAME MATERIAL [AMOUNT] (no item " + w[2] + ")");
        int amount = w.length > 3 ? Integer.parseInt(w[3]) : 1;
        if (p == null) return;
        ItemStack item = new ItemStack(material, amount);
        if (hand) p.getInventory().setItemInMainHand(item);
        else {
            int left = p.getInventory().addItem(item).values().stream().mapToInt(ItemStack::getAmount).sum();
            if (left > 0) say(left + " did not fit");
        }
        say((hand ? "put in the hand of " : "gave ") + p.getName() + " " + amount + " " + material);
    }

    private void money(String[] w) {
        UUID id = (server.getPlayerExact(w[1]) != null ? server.getPlayerExact(w[1]) : server.getOfflinePlayer(w[1])).getUniqueId();
        VaultStandIn.Bank bank = vault.getEconomy();
        if (w.length > 2) bank.setBalance(id, Double.parseDouble(w[2]));
        double balance = bank.getBalance(id);
        say(w[1] + " has " + String.format(Locale.ROOT, "%.2f", balance) + " (" + bank.format(balance) + ")");
    }

    private void tp(String[] w) {
        Player p = player(w[1]);
        World world = w.length > 5 ? server.getWorld(w[5]) : p == null ? null : p.getWorld();
        double x = Double.parseDouble(w[2]), y = Double.parseDouble(w[3]), z = Double.parseDouble(w[4]);
        if (p == null) return;
        if (world == null) {
            say("no world " + w[5]);
            return;
        }
        p.teleport(new Location(world, x, y, z));
        Location at = p.getLocation();
        say(p.getName() + " is at " + at.getWorld().getName() + " " + at.getX() + " " + at.getY() + " " + at.getZ());
    }

    private void chunk(String[] w) {
        World world = server.getWorld(w[2]);
        int cx = Integer.parseInt(w[3]), cz = Integer.parseInt(w[4]);
        if (world == null) {
            say("no world " + w[2]);
            return;
        }
        switch (w[1].toLowerCase(Locale.ROOT)) {
            case "load" -> {
                world.loadChunk(cx, cz);
                say("chunk " + world.getName() + " " + cx + " " + cz + " loaded");
            }
            case "unload" -> say("chunk " + world.getName() + " " + cx + " " + cz
                    + (world.unloadChunk(cx, cz) ? " unloaded" : " not unloaded"));
            default -> throw new Usage("chunk load|unload WORLD CX CZ");
        }
    }

    private void npc(String[] w) {
        switch (w[1].toLowerCase(Locale.ROOT)) {
            case "create" -> {
                NPC npc = citizens.createNpc(rest(String.join(" ", w), 2));
                say("npc #" + npc.getId() + " " + npc.getName());
            }
            case "click" -> {
                need(w, 4, "npc click NAME ID");
                Player p = player(w[2]);
                NPC npc = citizens.getRegistry().getById(Integer.parseInt(w[3]));
                if (npc == null) say("no npc #" + w[3]);
                if (p == null || npc == null) return;
                NPCRightClickEvent event = new NPCRightClickEvent(npc, p);
                server.getPluginManager().callEvent(event);
            }
            case "left" -> {
                Player p = player(w[2]);
                if (p == null) return;
                PlayerInteractEvent event = new PlayerInteractEvent(p, Action.LEFT_CLICK_BLOCK, p.getInventory().getItemInMainHand());
                server.getPluginManager().callEvent(event);
            }
            default -> throw new Usage("npc create NAME | npc click NAME ID | npc left NAME");
        }
    }

    private void mail(String name) {
        UUID id = (server.getPlayerExact(name) != null ? server.getPlayerExact(name) : server.getOfflinePlayer(name)).getUniqueId();
        List<MailboxStandIn.Mail> mails = mailbox.getMail(id);
        if (mails.isEmpty()) server.println("[mail " + name + "] (none)");
        long now = System.currentTimeMillis();
        for (MailboxStandIn.Mail m : mails) {
            String what = m.amount() != null ? "money " + String.format(Locale.ROOT, "%.2f", m.amount())
                    : "package " + m.items().stream().map(i -> i.getAmount() + "x " + i.getType()).collect(Collectors.joining(", "));
            String state = !m.queued() ? "delivered" : m.dueAtMillis() <= now ? "queued, due" : "queued, due in " + (m.dueAtMillis() - now + 999) / 1000 + "s";
            server.println("[mail " + name + "] " + m.id() + " " + what + " from \"" + StandInServer.plain(m.from()) + "\" via " + m.source()
                    + " (" + state + "): " + StandInServer.plain(m.message()).replace("\n", " / "));
        }
    }

    private void entities() {
        List<Entity> all = new ArrayList<>();
        for (World world : server.getWorlds()) all.addAll(world.getEntities());
        if (all.isEmpty()) say("no entities");
        for (Entity e : all) {
            AnimalTamer owner = e instanceof Tameable t ? t.getOwner() : null;
            Location at = e.getLocation();
            server.println(String.format(Locale.ROOT, "#%d %s \"%s\" owner=%s tamed=%s %s %.1f %.1f %.1f", e.getEntityId(), e.getType(),
                    StandInServer.plain(e.getCustomName() != null ? e.getCustomName() : e.getName()), owner == null ? "-" : owner.getName(),
                    e instanceof Tameable t && t.isTamed(), at.getWorld().getName(), at.getX(), at.getY(), at.getZ()));
        }
    }

    private static <E extends Enum<E>> E enumValue(Class<E> type, String name, String usage) {
        try {
            return Enum.valueOf(type, name.toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            throw new Usage(usage + " (unknown " + type.getSimpleName() + " " + name + ")");
        }
    }
}
