/*
 * The stand-in Paper server: loads each plugins/*.jar from its plugin.yml, enables it with
 * plugins/<name>/ as its data folder, and plays the host's part for it: a main thread (tasks run a
 * tick, 50 ms, later), asynchronous timers, events by priority, services, offline-mode players
 * and the console lines that README.md lists. Everything sent to a sender prints as plain text
 * and is kept in getOutput() for tests. The PlaceholderAPI and OlaVault plugins are always present.
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StubServer implements Server, PluginManager, ServicesManager, BukkitScheduler {
    private record Handler(EventPriority priority, Listener listener, Method method) {}
    private record Service(ServicePriority priority, Object provider) {}

    private final Logger logger = Logger.getLogger("Server");
    private final File pluginsFolder;
    private final Map<String, JavaPlugin> plugins = new ConcurrentHashMap<>();
    private final List<JavaPlugin> loadOrder = new CopyOnWriteArrayList<>();
    private final Map<UUID, StubPlayer> players = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Service> services = new ConcurrentHashMap<>();
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(2);
    private final CommandSender console = new Console();

    /** The server runs in serverFolder, which holds plugins/. */
    public StubServer(File serverFolder) {
        this.pluginsFolder = new File(serverFolder, "plugins");
        Bukkit.setServer(this);
        for (String name : List.of("PlaceholderAPI", "OlaVault")) {
            enable(new JavaPlugin() {}, new PluginDescriptionFile(new ByteArrayInputStream(("name: " + name + "\nversion: stand-in\nmain: none").getBytes(StandardCharsets.UTF_8))));
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s]: [%3$s] %5$s%6$s%n");
        StubServer server = new StubServer(new File("."));
        server.loadPlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) server.console(line).get();
        }
        server.stop();
        System.exit(0);
    }

    /** Loads and enables each jar in plugins/, each in a class loader of its own. */
    public void loadPlugins() throws Exception {
        // Jars load in the order listFiles gives, with no regard for depend or softdepend, and
        // each is enabled before the next is loaded; Paper sorts by dependencies and loads every
        // plugin before enabling any.
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
            try (JarFile file = new JarFile(jar); InputStream yml = file.getInputStream(file.getEntry("plugin.yml"))) {
                enable(loader, yml);
            }
        }
    }

    /** Creates the main class that plugin.yml names through loader, then enables it. */
    public JavaPlugin enable(ClassLoader loader, InputStream pluginYml) throws Exception {
        PluginDescriptionFile description = new PluginDescriptionFile(pluginYml);
        Class<?> mainClass = Class.forName(description.getMain(), true, loader);
        return enable((JavaPlugin) mainClass.getDeclaredConstructor().newInstance(), description);
    }

    private JavaPlugin enable(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
        plugins.put(description.getName(), plugin);
        loadOrder.add(plugin);
        logger.info("Enabling " + description.getName() + " v" + description.getVersion());
        plugin.setEnabled(true);
        return plugin;
    }

    /** Disables the plugins, last loaded first, and ends the server's threads. */
    public void stop() {
        for (int i = loadOrder.size() - 1; i >= 0; i--) {
            logger.info("Disabling " + loadOrder.get(i).getName());
            loadOrder.get(i).setEnabled(false);
        }
        main.shutdownNow();
        async.shutdownNow();
    }

    /** Runs one console line on the main thread. */
    public Future<?> console(String line) {
        return main.submit(() -> {
            try {
                handle(line);
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Error in console line: " + line, e);
            }
        });
    }

    private void handle(String line) {
        String[] p = line.split(" ", 3);
        switch (p[0]) {
            case "join" -> join(p[1]);
            case "quit" -> {
                StubPlayer player = player(p[1]);
                callEvent(new PlayerQuitEvent(player));
                players.remove(player.getUniqueId());
                out(player.getName() + " left the game");
            }
            case "world" -> {
                StubPlayer player = player(p[1]);
                PlayerChangedWorldEvent event = new PlayerChangedWorldEvent(player, player.getWorld());
                player.setWorld(p[2]);
                callEvent(event);
                out(player.getName() + " is now in " + p[2]);
            }
            case "sudo" -> dispatch(player(p[1]), p[2]);
            case "perm" -> out(p[1] + " " + p[2] + " = " + player(p[1]).hasPermission(p[2]));
            case "tab" -> out("Tab: " + String.join(", ", complete(console, line.substring(4))));
            case "papi" -> {
                String[] q = line.split(" ", 4);
                StubPlayer player = players.values().stream().filter(pl -> pl.getName().equalsIgnoreCase(q[2])).findFirst().orElse(new StubPlayer(this, q[2]));
                out(PlaceholderAPI.setPlaceholders(player, q[3]));
            }
            default -> dispatch(console, line);
        }
    }

    private void join(String name) {
        StubPlayer player = new StubPlayer(this, name);
        CompletableFuture.runAsync(() -> callEvent(new AsyncPlayerPreLoginEvent(name, player.getUniqueId())), async).join();
        players.put(player.getUniqueId(), player);
        callEvent(new PlayerJoinEvent(player));
        out(name + " joined the game");
    }

    private StubPlayer player(String name) {
        return players.values().stream().filter(pl -> pl.getName().equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No player online named " + name));
    }

    private PluginCommand command(String label) {
        return loadOrder.stream().map(pl -> pl.getCommand(label.toLowerCase())).filter(c -> c != null).findFirst().orElse(null);
    }

    /** Runs a command line as the sender. */
    public void dispatch(CommandSender sender, String line) {
        String[] parts = line.split(" ");
        PluginCommand command = command(parts[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        // The executor's false result is dropped and no permission is tested; Bukkit's
        // PluginCommand checks the command's permission first and sends the usage message on
        // false.
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** The command's tab completions; null from the completer means online player names. */
    public List<String> complete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = command(parts[0]);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        List<String> result = command == null ? List.of() : command.tabComplete(sender, parts[0], args);
        if (result != null) return result;
        List<String> names = new ArrayList<>();
        // Names match case-sensitively here, while Bukkit's default completion ignores case.
        players.values().forEach(pl -> { if (pl.getName().startsWith(args[args.length - 1])) names.add(pl.getName()); });
        return names;
    }

    void out(String text) {
        output.add(text);
        System.out.println(text);
    }

    public List<String> getOutput() { return output; }

    // --- Server ---

    @Override public String getName() { return "StandInServer"; }
    @Override public String getVersion() { return "stand-in (MC: 1.21)"; }
    @Override public boolean getOnlineMode() { return false; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    @Override public Player getPlayer(UUID uuid) { return players.get(uuid); }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public ServicesManager getServicesManager() { return this; }

    // --- PluginManager ---

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            // Only public methods are seen and a wrong signature is skipped silently; Bukkit also
            // registers non-public handlers declared on the class and logs an invalid signature.
            if (annotation != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(annotation.priority(), listener, method));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        // Handlers are never removed and run even after their plugin is disabled, whereas Bukkit
        // skips disabled plugins and unregisters their listeners on disable.
        handlers.stream().filter(h -> h.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(Handler::priority)).forEach(h -> {
                    try {
                        h.method().invoke(h.listener(), event);
                    } catch (ReflectiveOperationException e) {
                        logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + h.listener().getClass().getName(), e);
                    }
                });
    }

    // --- ServicesManager ---

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Only one provider per service is kept and, at equal priority, the newer one wins; Bukkit
        // keeps every provider and its load returns the earlier of equals.
        services.merge(service, new Service(priority, provider), (old, now) -> now.priority().compareTo(old.priority()) >= 0 ? now : old);
    }

    @Override
    public <T> T load(Class<T> service) {
        Service registered = services.get(service);
        return registered == null ? null : service.cast(registered.provider());
    }

    // --- BukkitScheduler ---

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        ScheduledFuture<?> future = main.schedule(task, 50, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // A period of 0 throws IllegalArgumentException here, where Bukkit's scheduler treats it
        // as one tick, and a task that throws is never run again, while Bukkit logs the error and
        // keeps repeating it.
        ScheduledFuture<?> future = async.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    /** The console: an operator with every permission, whose messages print as they are. */
    private class Console extends PermissibleBase implements CommandSender {
        Console() { super(() -> true); }

        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(Component message) { out(PlainTextComponentSerializer.plainText().serialize(message)); }
    }
}
