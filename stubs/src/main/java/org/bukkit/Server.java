// Stand-in for a Bukkit server, which no registry here serves; it is its own plug-in manager and scheduler.
// It loads the plug-in that plugin.yml names and reads console lines: join, op, NAME /COMMAND ARGS, tp, hit, kill,
// respawn, quit and stop. What reaches a player prints as [NAME] text; the scheduler runs 20 ticks a second.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
  private final File folder;
  private final PrintStream out;
  private final World world = new World("world");
  private final Map<String, Player> players = new HashMap<>();
  private final Set<String> commands = new HashSet<>();
  private final Set<String> defaultPermissions = new HashSet<>();
  private final Map<Method, Listener> handlers = new LinkedHashMap<>();
  private final List<Task> tasks = new ArrayList<>();
  private final ConsoleCommandSender console = message -> print("[console] " + message);
  private int lastTask;
  private JavaPlugin plugin;

  private static class Task {
    final int id;
    final Runnable run;
    final long period;
    long wait;

    Task(int id, Runnable run, long delay, long period) {
      this.id = id;
      this.run = run;
      this.wait = delay;
      this.period = period;
    }
  }

  public Server(File folder, PrintStream out) {
    this.folder = folder;
    this.out = out;
    // Replaces any earlier server without complaint, which lets a test start twice;
    // Bukkit.setServer refuses a second server.
    Bukkit.setServer(this);
  }

  @SuppressWarnings("unchecked")
  public void load() throws Exception {
    Map<String, Object> description;
    try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
      description = new Yaml().load(in);
    }
    commands.addAll(((Map<String, Object>) description.get("commands")).keySet());
    ((Map<String, Map<String, Object>>) description.get("permissions")).forEach((name, permission) -> {
      if (Boolean.TRUE.equals(permission.get("default")))
        defaultPermissions.add(name);
    });
    plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
    plugin.init(this, new File(folder, "plugins/" + description.get("name")));
    plugin.onEnable();
  }

  public void print(String line) {
    out.println(line);
  }

  public boolean isDefaultPermission(String permission) {
    return defaultPermissions.contains(permission);
  }

  /**
   * Returns the server itself here and in getScheduler, where Bukkit hands out a separate
   * PluginManager and BukkitScheduler.
   */
  public Server getPluginManager() {
    return this;
  }

  public Server getScheduler() {
    return this;
  }

  public ConsoleCommandSender getConsoleSender() {
    return console;
  }

  public Player getPlayer(String name) {
    // Finds only a whole name, ignoring case; Bukkit's getPlayer also takes a prefix and returns
    // the closest match.
    return players.get(name.toLowerCase());
  }

  public World getWorld(String name) {
    return world.getName().equals(name) ? world : null;
  }

  /**
   * Prints one line instead of messaging every player and the console, and returns nothing where
   * Bukkit returns the recipient count.
   */
  public void broadcastMessage(String message) {
    print("[broadcast] " + message);
  }

  /**
   * The plugin argument is ignored, and handlers run in map order with no EventPriority.
   */
  public void registerEvents(Listener listener, JavaPlugin plugin) {
    for (Method method : listener.getClass().getMethods())
      if (method.isAnnotationPresent(EventHandler.class))
        handlers.put(method, listener);
  }

  private void fire(Object event) throws Exception {
    for (Map.Entry<Method, Listener> handler : handlers.entrySet())
      if (handler.getKey().getParameterTypes()[0].isInstance(event))
        handler.getKey().invoke(handler.getValue(), event);
  }

  public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable run, long delay, long period) {
    // A delay of 0 never fires here, since the first decrement skips past zero; Bukkit runs such a
    // task on the next tick.
    tasks.add(new Task(++lastTask, run, delay, period));
    return lastTask;
  }

  public void cancelTask(int id) {
    tasks.removeIf(task -> task.id == id);
  }

  public boolean isQueued(int id) {
    return tasks.stream().anyMatch(task -> task.id == id);
  }

  public synchronized void tick() {
    for (Task task : new ArrayList<>(tasks))
      if (tasks.contains(task) && --task.wait == 0) {
        task.wait = task.period;
        try {
          task.run.run();
        } catch (RuntimeException e) {
          print("[console] Task #" + task.id + ": " + e);
        }
      }
  }

  public void dispatchCommand(CommandSender sender, String line) {
    String[] words = line.split(" ");
    // Only labels named in plugin.yml reach the plug-in, with no aliases, and nothing is returned
    // where Bukkit returns a boolean.
    if (commands.contains(words[0].toLowerCase()))
      plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
    else if (words[0].equals("tp"))
      getPlayer(words[1]).teleport(new Location(getPlayer(words[1]).getWorld(), Double.parseDouble(words[2]),
          Double.parseDouble(words[3]), Double.parseDouble(words[4])));
    else
      sender.sendMessage("Unknown command.");
  }

  /** Runs one console line; false once it was stop. */
  public synchronized boolean dispatch(String line) throws Exception {
    String[] words = line.trim().split(" +");
    switch (words[0]) {
      case "join":
        players.put(words[1].toLowerCase(), new Player(words[1], world.getSpawnLocation()));
        break;
      case "op":
        getPlayer(words[1]).setOp(true);
        break;
      case "hit":
        EntityDamageByEntityEvent hit = new EntityDamageByEntityEvent(getPlayer(words[1]));
        fire(hit);
        print("[hit] " + words[1] + " -> " + words[2] + (hit.isCancelled() ? ": cancelled" : ": landed"));
        break;
      case "kill":
        getPlayer(words[1]).setKiller(getPlayer(words[2]));
        fire(new PlayerDeathEvent(getPlayer(words[1])));
        break;
      case "respawn":
        getPlayer(words[1]).setKiller(null);
        break;
      case "quit":
        fire(new PlayerQuitEvent(getPlayer(words[1])));
        players.remove(words[1].toLowerCase());
        break;
      case "stop":
        plugin.onDisable();
        return false;
      default:
        if (words.length > 1 && words[1].startsWith("/"))
          dispatchCommand(getPlayer(words[0]), line.substring(line.indexOf('/') + 1));
        else
          dispatchCommand(console, line.trim());
    }
    return true;
  }

  public static void main(String[] args) throws Exception {
    Server server = new Server(new File("."), new PrintStream(System.out, true, "UTF-8"));
    server.load();
    ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    clock.scheduleAtFixedRate(server::tick, 50, 50, TimeUnit.MILLISECONDS);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    try {
      for (String line; (line = in.readLine()) != null; )
        try {
          if (!server.dispatch(line))
            break;
        } catch (Exception e) {
          server.print("[console] " + e);
        }
    } finally {
      clock.shutdown();
    }
  }
}
