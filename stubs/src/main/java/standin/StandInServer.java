/*
 * Stand-in for the Minecraft server (the host): loads plug-in jars (or class folders), enables
 * them, and reads console actions, one per line, printing what players and the console see.
 * Colour codes (§x) are stripped from printed lines for readability. Time passes only by ticks:
 * after each action the server runs one tick (more while tasks are due on the next one) and
 * waits for async work; "tick N" runs N ticks. Tests use start/run/stop in-process.
 */
package standin;

import com.google.gson.Gson;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements Server {
    private static final Pattern CACHE_NAME = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"");

    private final File folder;
    private final PrintStream echo;
    private final StringBuilder captured = new StringBuilder();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, Player> online = new LinkedHashMap<>();
    /** Players who left; each comes back as it left (inventory, permissions, level) on joining again. */
    private final Map<String, Player> left = new HashMap<>();
    private final Set<String> known = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final World world = new World("world");
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Logger logger;
    private Economy economy;

    private StandInServer(File folder, PrintStream echo) {
        this.folder = folder;
        this.echo = echo;
        this.logger = logger("Server", null);
    }

    /**
     * Starts a server in the folder, with the in-memory economy or none, loading and enabling
     * each plug-in jar or classes folder. echo may be null (output is then only captured).
     */
    public static StandInServer start(File folder, boolean withEconomy, List<File> pluginFiles, PrintStream echo)
            throws Exception {
        StandInServer server = new StandInServer(folder, echo);
        Bukkit.setServer(server);
        File bStats = new File(folder, "plugins/bStats/config.yml");
        bStats.getParentFile().mkdirs();
        Files.writeString(bStats.toPath(), "enabled: false\n");
        File cache = new File(folder, "usercache.json");
        if (cache.isFile()) {
            Matcher m = CACHE_NAME.matcher(Files.readString(cache.toPath()));
            while (m.find()) server.known.add(m.group(1));
        }
        if (withEconomy) {
            server.economy = new StandInEconomy();
            server.servicesManager.register(Economy.class, server.economy, null, ServicePriority.Normal);
        }
        // The YukiNoaAPI replacement ships in this jar and is loaded as a built-in plug-in.
        ClassLoader own = StandInServer.class.getClassLoader();
        server.load((JavaPlugin) Class.forName("pers.tany.yukinoaapi.YukiNoaAPI").getDeclaredConstructor().newInstance(),
                new PluginDescriptionFile("YukiNoaAPI", "1.0.0", "pers.tany.yukinoaapi.YukiNoaAPI"), own);
        for (File file : pluginFiles) {
            URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, own);
            PluginDescriptionFile description;
            try (InputStream in = loader.findResource("plugin.yml").openStream()) {
                description = PluginDescriptionFile.load(in);
            }
            server.load((JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance(),
                    description, loader);
        }
        for (JavaPlugin plugin : server.plugins) {
            server.print("[" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            plugin.setEnabled(true);
        }
        server.settle();
        return server;
    }

    private void load(JavaPlugin plugin, PluginDescriptionFile description, ClassLoader loader) {
        File data = new File(folder, "plugins/" + description.getName());
        plugin.init(this, description, data, loader, logger(description.getName(), this));
        pluginManager.addPlugin(plugin);
        plugins.add(plugin);
    }

    private Logger logger(String name, StandInServer server) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel().intValue() >= Level.WARNING.intValue() ? record.getLevel() + ": " : "";
                print("[" + name + "] " + level + record.getMessage());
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

    /** Runs the async part of a task's blocking wait (e.g. for a chat answer) without holding up settling. */
    public static <T> T parked(java.util.concurrent.Callable<T> wait) throws Exception {
        return Bukkit.getScheduler().parked(wait);
    }

    /** Runs one console action and returns everything printed meanwhile. */
    public String run(String line) {
        int from;
        synchronized (captured) {
            from = captured.length();
        }
        try {
            // Trailing spaces stay, so "tab NAME gp " asks for the next word.
            act(line.stripLeading());
        } catch (RuntimeException e) {
            print("Action failed: " + e);
            e.printStackTrace();
        }
        settle();
        synchronized (captured) {
            return captured.substring(from);
        }
    }

    /** Everything printed since this server started. */
    public String log() {
        synchronized (captured) {
            return captured.toString();
        }
    }

    private void settle() {
        scheduler.awaitAsync();
        int ticks = 0;
        do {
            scheduler.tick();
        } while (scheduler.hasTaskDueNextTick() && ++ticks < 20);
    }

    private void act(String line) {
        String[] w = line.split(" +");
        String rest2 = w.length > 2 ? line.split(" +", 3)[2] : "";
        switch (w[0]) {
            case "" -> { }
            case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
            case "quit" -> quit(player(w[1]));
            case "perm" -> player(w[1]).setPermission(w[2], w.length < 4 || Boolean.parseBoolean(w[3]));
            case "as" -> dispatchCommand(player(w[1]), rest2);
            case "chat" -> chat(player(w[1]), rest2);
            case "tab" -> tab(w[1].equals("console") ? console : player(w[1]), rest2);
            case "view" -> view(player(w[1]));
            case "click" -> click(player(w[1]), Integer.parseInt(w[2]), w.length > 3 ? ClickType.valueOf(w[3]) : ClickType.LEFT);
            case "put" -> put(player(w[1]), Integer.parseInt(w[2]),
                    new ItemStack(Material.valueOf(w[3].toUpperCase()), w.length > 4 ? Integer.parseInt(w[4]) : 1));
            case "close" -> player(w[1]).closeInventory();
            case "inv" -> inv(player(w[1]));
            case "item" -> player(w[1]).getInventory().addItem(new ItemStack(Material.valueOf(w[2].toUpperCase()),
                    Integer.parseInt(w[3]))).values().forEach(left -> print("Did not fit: " + left));
            case "clear" -> player(w[1]).getInventory().clear();
            case "tick" -> {
                for (int i = Integer.parseInt(w[1]); i > 0; i--) scheduler.tick();
            }
            default -> dispatchCommand(console, line);
        }
    }

    private Player player(String name) {
        Player p = online.get(name.toLowerCase());
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private void join(String name, boolean op) {
        Player player = left.remove(name.toLowerCase());
        if (player == null) {
            player = new Player(name, op, new Location(world, 0, 64, 0));
        } else {
            player.setOp(op);
            player.setOnline(true);
        }
        online.put(name.toLowerCase(), player);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        if (known.add(name)) {
            List<Map<String, String>> cache = new ArrayList<>();
            // Each entry holds only a name and a uuid, whereas the vanilla user cache also stores
            // an expiry time for every entry.
            for (String k : known) cache.add(Map.of("name", k, "uuid", getOfflinePlayer(k).getUniqueId().toString()));
            try {
                Files.writeString(new File(folder, "usercache.json").toPath(), new Gson().toJson(cache));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void quit(Player player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getName().toLowerCase());
        left.put(player.getName().toLowerCase(), player);
        player.setOnline(false);
        print(player.getName() + " left the game");
    }

    private void chat(Player player, String text) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        pluginManager.callEvent(event);
        // Here the handlers run on the calling thread. The broadcast always uses the original text
        // and goes to every online player, so any change a handler makes to the message, format or
        // recipients is ignored. Bukkit normally fires this event off the main thread and sends
        // the formatted message to the event's recipients.
        if (!event.isCancelled()) online.values().forEach(p -> p.sendMessage("<" + player.getName() + "> " + text));
    }

    private void tab(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = command(words[0]);
        if (command == null || command.getTabCompleter() == null) {
            print("(no completions)");
            return;
        }
        List<String> list = command.getTabCompleter().onTabComplete(sender, command, words[0],
                Arrays.copyOfRange(words, 1, words.length));
        // A null from the completer prints as an empty list, whereas Bukkit's PluginCommand then
        // falls back to completing the names of online players.
        print("Completions: " + (list == null ? "[]" : list));
    }

    private void view(Player player) {
        InventoryView view = player.getOpenView();
        if (view == null) {
            print(player.getName() + " has no menu open");
            return;
        }
        print("Menu \"" + strip(view.getTitle()) + "\" (" + view.getTopInventory().getSize() + " slots)");
        view.getTopInventory().nonEmpty().forEach((slot, item) -> print("  " + slot + ": " + item));
    }

    private void inv(Player player) {
        print(player.getName() + "'s inventory:");
        player.getInventory().nonEmpty().forEach((slot, item) -> print("  " + slot + ": " + item));
        print("  level " + player.getLevel() + ", total exp " + player.getTotalExperience()
                + ", balance " + (economy == null ? "(no economy)" : economy.getBalance(player)));
    }

    /** A click; when no handler cancels it, the stack moves to the other inventory (or is dropped). */
    private void click(Player player, int rawSlot, ClickType type) {
        InventoryView view = openView(player);
        boolean drop = type == ClickType.DROP || type == ClickType.CONTROL_DROP;
        // A plain left click counts as picking up the whole stack. If no handler cancels it, the
        // stack then moves to the other inventory as a shift-click would, whereas in Minecraft a
        // left click puts the stack on the cursor.
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type,
                drop ? (type == ClickType.DROP ? InventoryAction.DROP_ONE_SLOT : InventoryAction.DROP_ALL_SLOT)
                        : type.isShiftClick() ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.PICKUP_ALL);
        ItemStack item = event.getCurrentItem();
        pluginManager.callEvent(event);
        if (event.isCancelled() || item == null) return;
        Inventory from = event.getClickedInventory();
        from.setItem(event.getSlot(), null);
        if (drop) {
            world.dropItemNaturally(player.getLocation(), item);
            return;
        }
        Inventory to = from == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
        to.addItem(item).values().forEach(left -> from.setItem(event.getSlot(), left));
    }

    private void put(Player player, int rawSlot, ItemStack item) {
        InventoryClickEvent event = new InventoryClickEvent(openView(player), rawSlot, ClickType.LEFT, InventoryAction.PLACE_ALL);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) event.getClickedInventory().setItem(event.getSlot(), item);
    }

    private InventoryView openView(Player player) {
        InventoryView view = player.getOpenView();
        if (view == null) throw new IllegalArgumentException(player.getName() + " has no menu open");
        return view;
    }

    private PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.commandMap().get(label.toLowerCase());
            if (command != null) return command;
        }
        return null;
    }

    /** Disables the plug-ins in reverse order, waits for async work and frees Bukkit. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            scheduler.awaitAsync();
            print("[" + plugins.get(i).getName() + "] Disabling " + plugins.get(i).getName());
            plugins.get(i).setEnabled(false);
        }
        scheduler.shutdown();
        print("Server stopped");
        Bukkit.setServer(null);
    }

    @Override
    public void print(String line) {
        String text = strip(line);
        synchronized (captured) {
            captured.append(text).append('\n');
        }
        if (echo != null) echo.println(text);
    }

    private static String strip(String text) {
        return text == null ? "null" : text.replaceAll("§.", "");
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        PluginCommand command = command(words[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            // The executor is called directly, so the command's permission from plugin.yml is not
            // tested and a false result sends no usage message, unlike Bukkit's PluginCommand,
            // which does both.
            return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "1.0.0-standin (MC: 1.20.4)";
    }

    @Override
    public boolean getOnlineMode() {
        // This is always false, unlike a real server, where the value follows the online-mode
        // setting in server.properties.
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public Player getPlayer(String name) {
        // This matches only the exact name, ignoring case, whereas Bukkit's server also falls back
        // to an online player whose name starts with the given text.
        return online.get(name.toLowerCase());
    }

    @Override
    public Player getPlayer(UUID uuid) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayer(name);
        if (player != null) return player;
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        boolean played = known.contains(name);
        return new OfflinePlayer() {
            public String getName() {
                return name;
            }

            public UUID getUniqueId() {
                return uuid;
            }

            public boolean hasPlayedBefore() {
                return played;
            }

            public boolean isOnline() {
                return false;
            }
        };
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public File getWorldContainer() {
        return folder;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** java -jar server.jar [--no-economy] plugin.jar... ; the working directory is the server folder. */
    public static void main(String[] args) throws Exception {
        List<String> list = new ArrayList<>(Arrays.asList(args));
        boolean economy = !list.remove("--no-economy");
        List<File> files = list.stream().map(File::new).toList();
        StandInServer server = start(new File("."), economy, files, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }
}
