/*
 * Runs one server-wide one-on-one duel between two players, driven by chat commands and server
 * events. A challenge from /x1 stores both names and starts a once-a-second accept timeout. An
 * /acceptx1 from the challenged player teleports both to the arena saved by /setarena and starts a
 * grace countdown during which their hits are cancelled. A kill by either duelist, a quit by
 * either, a reject or the timeout clears the shared name and flag fields; after a kill, a further
 * countdown sends the winner to the spawn of the world named "world".
 */
package elnozo;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener
{
  public final Logger logger = Logger.getLogger("Minecraft");
  public static Main Plugin;
  /**
   * Name of the player who issued /x1; null whenever no challenge or duel is active, and compared
   * case-insensitively by the handlers.
   */
  String p1 = null;
  /**
   * Name of the challenged player, the only one whose /acceptx1 or /rejectx1 takes effect;
   * acceptx1 also treats null here as no pending challenge.
   */
  String p2 = null;
  /**
   * True from a challenge until it times out, is rejected, or the duel ends by a kill or a quit;
   * while true a new /x1 is refused, and the death and quit handlers act only while it is set.
   */
  Boolean emx1 = Boolean.valueOf(false);
  /**
   * True only during the grace countdown after acceptance; DamageEvent cancels hits dealt by
   * either duelist while it holds.
   */
  Boolean emespera = Boolean.valueOf(false);
  ConsoleCommandSender console = Bukkit.getConsoleSender();
  /**
   * Scheduler id of the post-win countdown started in DeathEvent, which cancels itself through
   * this field.
   */
  int task;
  /**
   * Seconds left in the grace period, counted down by task2 and restored from the config key pvp
   * when that countdown ends or a duelist quits.
   */
  int temp = 0;
  /**
   * Scheduler id of the grace countdown, cancelled by the quit handler as well as by the countdown
   * itself.
   */
  int task2;
  /**
   * Seconds left before the winner is teleported, counted down by the task stored in task and
   * restored from the key espera.
   */
  int temp2 = 0;
  /**
   * Scheduler id of the accept timeout; acceptx1 and rejectx1 use whether it is still queued to
   * tell if a challenge is pending.
   */
  int task3;
  /**
   * Seconds left to accept, restored from the key aceitar when the timeout ends, when accept or
   * reject cancels it, or when a duelist quits.
   */
  int temp3;

  public void onDisable() {
  }

  /**
   * Registers this plugin as its own listener, writes the bundled config only when none exists,
   * and loads the three countdown starting values. Each must be at least 1: the countdowns
   * decrement before comparing with zero, so a start of 0 goes straight to -1 and never reaches
   * the stopping check.
   */
  public void onEnable() {
    getServer().getPluginManager().registerEvents(this, this);
    saveDefaultConfig();
    reloadConfig();
    this.temp = getConfig().getInt("pvp");
    this.temp2 = getConfig().getInt("espera");
    this.temp3 = getConfig().getInt("aceitar");
  }

  /**
   * Only damage dealt by a player is touched. During the grace period a hit by either duelist is
   * cancelled, whoever the victim is; outside it every player hit is set as not cancelled, which
   * also reverses a cancellation made by an earlier listener.
   */
  @EventHandler
  public void DamageEvent(EntityDamageByEntityEvent event) {
    Entity damager = event.getDamager();
    if ((damager instanceof Player)) {
      if (this.emespera.booleanValue()) {
        Player player = (Player)damager;
        if (player.getName().equalsIgnoreCase(this.p1))
          event.setCancelled(true);
        if (player.getName().equalsIgnoreCase(this.p2))
          event.setCancelled(true);
      } else {
        event.setCancelled(false);
      }
    }
  }

  /**
   * Ends the duel when the killer's name matches either duelist; the victim is not checked. State
   * is cleared before the broadcast, so a new challenge can start at once while the winner's
   * teleport waits for the countdown.
   */
  @EventHandler
  public void DeathEvent(PlayerDeathEvent event) {
    if ((this.emx1.booleanValue()) && (event.getEntity().getKiller() != null) && (event.getEntity().getKiller().getName().equalsIgnoreCase(this.p1))) {
      this.emx1 = Boolean.valueOf(false);
      this.p1 = null;
      this.p2 = null;
      getServer().broadcastMessage(getConfig().getString("broadcast").replace("&", "§").replace("%kiler%", event.getEntity().getKiller().getName()));
      // countdown before the winner is sent back to spawn; the winner is kept now, as the loser has
      // no killer once respawned
      Player killer = event.getEntity().getKiller();
      // Repeats every 20 ticks, about one second, after a first delay of 20. With espera at 3 the
      // winner is told 2, 1, then 0, and on that third run the task cancels itself, restores temp2
      // and teleports. The second branch below does the same for the other duelist.
      this.task = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
        public void run() {
          Main.this.temp2 -= 1;
          killer.sendMessage(Main.this.getConfig().getString("playerend").replace("&", "§").replace("$time", Integer.toString(Main.this.temp2)));
          if (Main.this.temp2 == 0) {
            Main.this.getServer().getScheduler().cancelTask(Main.this.task);
            Main.this.temp2 = Main.this.getConfig().getInt("espera");
            killer.teleport(Main.this.getServer().getWorld("world").getSpawnLocation());
          }
        }
      }
      , 20L, 20L);
    } else if ((this.emx1.booleanValue()) && (event.getEntity().getKiller() != null) && (event.getEntity().getKiller().getName().equalsIgnoreCase(this.p2))) {
      this.emx1 = Boolean.valueOf(false);
      this.p1 = null;
      this.p2 = null;
      getServer().broadcastMessage(getConfig().getString("broadcast").replace("&", "§").replace("%kiler%", event.getEntity().getKiller().getName()));
      Player killer = event.getEntity().getKiller();
      this.task = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
        public void run() {
          Main.this.temp2 -= 1;
          killer.sendMessage(Main.this.getConfig().getString("playerend").replace("&", "§").replace("$time", Integer.toString(Main.this.temp2)));
          if (Main.this.temp2 == 0) {
            Main.this.getServer().getScheduler().cancelTask(Main.this.task);
            Main.this.temp2 = Main.this.getConfig().getInt("espera");
            killer.teleport(Main.this.getServer().getWorld("world").getSpawnLocation());
          }
        }
      }
      , 20L, 20L);
    }
  }

  /**
   * Acts only when a duelist quits during an active challenge or duel: the other duelist goes to
   * their own world's spawn, the grace and accept tasks are cancelled, and counters and flags are
   * reset. Players are compared by identity against a fresh lookup of each stored name. Any
   * exception inside the block leaves the rest of the reset undone, with nothing logged.
   */
  @EventHandler
  public void LogoutEvent(PlayerQuitEvent event) {
    if (this.emx1.booleanValue()) {
      Player player = event.getPlayer();
      if (player == Bukkit.getPlayer(this.p1)) {
        try {
          Player pl2 = Bukkit.getPlayer(this.p2);
          pl2.teleport(pl2.getWorld().getSpawnLocation());
          this.emx1 = Boolean.valueOf(false);
          getServer().getScheduler().cancelTask(this.task2);
          getServer().getScheduler().cancelTask(this.task3);
          this.temp = getConfig().getInt("pvp");
          this.temp3 = getConfig().getInt("aceitar");
          this.emespera = Boolean.valueOf(false);
          getServer().broadcastMessage(getConfig().getString("x1quit").replace("&", "§").replace("%player%", event.getPlayer().getName()));
          this.p1 = null;
          this.p2 = null;
        }
        catch (Exception e)
        {
        }
      } else if (player == Bukkit.getPlayer(this.p2)) {
        try {
          Player pl1 = Bukkit.getPlayer(this.p1);
          pl1.teleport(pl1.getWorld().getSpawnLocation());
          this.emx1 = Boolean.valueOf(false);
          getServer().getScheduler().cancelTask(this.task2);
          getServer().getScheduler().cancelTask(this.task3);
          this.temp = getConfig().getInt("pvp");
          this.temp3 = getConfig().getInt("aceitar");
          this.emespera = Boolean.valueOf(false);
          getServer().broadcastMessage(getConfig().getString("x1quit").replace("&", "§").replace("%player%", event.getPlayer().getName()));
          this.p1 = null;
          this.p2 = null;
        }
        catch (Exception e)
        {
        }
      }
    }
  }

  /**
   * Handles four command labels with separate if blocks, and each label matches at most one of
   * them. Console senders are refused first, and every path returns true, so Bukkit never shows
   * the command's usage text.
   */
  public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args)
  {
    if (!(sender instanceof Player)) {
      sender.sendMessage(ChatColor.DARK_GRAY + "[x1] " + ChatColor.RED + "Apenas players podem usar este comando");
      return true;
    }
    Player p = (Player)sender;
    if (commandLabel.equalsIgnoreCase("x1"))
      if (p.hasPermission("pxp.use")) {
        if (args.length < 1) {
          p.sendMessage("§4Erro, Uso Correto: /x1 <player>");
          return true;
        }
        // Only one challenge or duel can exist at a time across the server.
        if (!this.emx1.booleanValue()) {
          Player target = Bukkit.getPlayer(args[0]);
          if (target == null) {
            sender.sendMessage(ChatColor.DARK_GRAY + "[x1] " + ChatColor.RED + "Player nao encontrado");
            return true;
          }if (target.getName().equalsIgnoreCase(p.getName())) {
            sender.sendMessage(ChatColor.DARK_GRAY + "[x1] " + ChatColor.RED + "Voce nao pode se desafiar");
            return true;
          }
          getServer().broadcastMessage(ChatColor.DARK_GRAY + "[x1] " + ChatColor.DARK_GREEN + p.getName() + " Desafiou " + target.getName() + " para um x1");

          // Names are stored rather than Player objects, so later handlers look players up again
          // by name.
          this.p1 = p.getName();
          this.p2 = target.getName();
          target.sendMessage(ChatColor.DARK_GRAY + "[x1] " + ChatColor.GOLD + p.getName() + " Desafiou voce para um x1");

          target.sendMessage(ChatColor.DARK_GRAY + "[x1] " + ChatColor.GREEN + "Para aceitar: /acceptx1");
          target.sendMessage(ChatColor.DARK_GRAY + "[x1] " + ChatColor.RED + "Para rejeitar: /rejectx1");
          target.sendMessage(ChatColor.DARK_GRAY + "[x1] " + ChatColor.GOLD + "***Você será teleportado agora se voce aceitar***");
          this.emx1 = Boolean.valueOf(true);
          // cancels the challenge when it is not accepted in time
          this.task3 = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
            public void run() {
              // With aceitar at 30, the challenge expires on the thirtieth one-second run, when
              // temp3 reaches 0; nothing is sent to the players before that broadcast.
              Main.this.temp3 -= 1;
              if (Main.this.temp3 == 0) {
                Main.this.getServer().getScheduler().cancelTask(Main.this.task3);
                Main.this.temp3 = Main.this.getConfig().getInt("aceitar");
                Main.this.emx1 = Boolean.valueOf(false);
                Bukkit.broadcastMessage(Main.this.getConfig().getString("x1tempolimite").replace("&", "§"));
                Main.this.p1 = null;
                Main.this.p2 = null;
              }
            }
          }
          , 20L, 20L);
        } else {
          p.sendMessage(ChatColor.DARK_GRAY + "[x1] " + ChatColor.DARK_RED + "Espere, existe uma batalha em progresso!");
        }
      } else {
        p.sendMessage(ChatColor.DARK_GRAY + "[x1] " + ChatColor.DARK_RED + "You do not have permission to use this command!");
      }
    // Saves the sender's block coordinates as the arena. No world is stored, so acceptx1 passes
    // only x, y and z to the console tp command; saving then reloading keeps the in-memory config
    // in step with the file.
    if (commandLabel.equalsIgnoreCase("setarena")) {
      if (p.hasPermission("pxp.setarena")) {
        getConfig().set("x", p.getLocation().getBlockX());
        getConfig().set("y", p.getLocation().getBlockY());
        getConfig().set("z", p.getLocation().getBlockZ());
        saveConfig();
        reloadConfig();
        p.sendMessage(ChatColor.DARK_GRAY + "[x1] " + ChatColor.DARK_BLUE + "Arena seted!" + ChatColor.DARK_GREEN + " x: " + p.getLocation().getBlockX() + " y: " + p.getLocation().getBlockY() + " z: " + p.getLocation().getBlockZ());
      } else {
        p.sendMessage(ChatColor.DARK_GRAY + "[x1] " + ChatColor.DARK_RED + "You do not have permission to use this command!");
      }
    }if ((commandLabel.equalsIgnoreCase("acceptx1")) && 
      (p.hasPermission("pxp.use"))) {
      // p2 is null when no challenge is pending, and the timeout is no longer queued once it was
      // accepted.
      if ((this.p2 == null) || (!getServer().getScheduler().isQueued(this.task3))) {
        p.sendMessage(getConfig().getString("x1playererror").replace("&", "§"));
        return true;
      }try {
        Player challenged = Bukkit.getPlayer(this.p2);
        if (challenged == null) {
          this.console.sendMessage(ChatColor.DARK_GRAY + "[x1] " + ChatColor.DARK_RED + "Error: Player Challenged Not Found!");
        }Player challenger = Bukkit.getPlayer(this.p1);
        if (challenger == null) {
          this.console.sendMessage(ChatColor.DARK_GRAY + "[x1] " + ChatColor.DARK_RED + "Error: Player Challenged Not Found!");
        }
        // Only the challenged player can accept; the challenger or anyone else gets the error
        // below.
        if (p.getName().equalsIgnoreCase(this.p2)) {
          getServer().getScheduler().cancelTask(this.task3);
          this.temp3 = getConfig().getInt("aceitar");
          // Teleports go through the console's tp command using the saved integer coordinates; if
          // setarena was never run, getInt returns 0 for each.
          getServer().dispatchCommand(getServer().getConsoleSender(), "tp " + challenged.getName() + " " + getConfig().getInt("x") + " " + getConfig().getInt("y") + " " + getConfig().getInt("z"));
          getServer().dispatchCommand(getServer().getConsoleSender(), "tp " + challenger.getName() + " " + getConfig().getInt("x") + " " + getConfig().getInt("y") + " " + getConfig().getInt("z"));
          getServer().broadcastMessage(getConfig().getString("x1accept").replace("&", "§").replace("%player1%", p.getName()).replace("%player2%", this.p1));

          // Set before the task starts, so damage is blocked from the moment both arrive.
          this.emespera = Boolean.valueOf(true);
          // grace period during which both duelists cannot deal damage
          this.task2 = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable()
          {
            public void run() {
              // With pvp at 5, both duelists see 4, 3, 2, 1, 0 at one-second steps, and on the
              // zero run the flag is cleared so hits count again.
              Main.this.temp -= 1;
              challenger.sendMessage(Main.this.getConfig().getString("playermessage").replace("&", "§").replace("$time", Integer.toString(Main.this.temp)));
              challenged.sendMessage(Main.this.getConfig().getString("playermessage").replace("&", "§").replace("$time", Integer.toString(Main.this.temp)));
              if (Main.this.temp == 0) {
                Main.this.getServer().getScheduler().cancelTask(Main.this.task2);
                Main.this.temp = Main.this.getConfig().getInt("pvp");
                Main.this.emespera = Boolean.valueOf(false);
              }
            } } 
          , 20L, 20L);
        }
        else {
          p.sendMessage(ChatColor.DARK_GRAY + "[x1] " + ChatColor.DARK_RED + "Erro: " + this.p1 + " Você não foi desafiado para uma batalha!");
        }
      }
      catch (Exception ex) {
        // An exception anywhere in the accept path is written to the server log, and the command
        // still returns true.
        Bukkit.getLogger().severe("###Error Ocurred###");
        Bukkit.getLogger().severe("Error: " + ex.getMessage());
        Bukkit.getLogger().severe("Cause: " + ex.getCause());
        Bukkit.getLogger().severe("###################");
      }
    }

    if ((commandLabel.equalsIgnoreCase("rejectx1")) && 
      (p.hasPermission("pxp.use"))) {
      // Rejecting needs the same pending state as accepting: an active flag plus a still-queued
      // timeout. A reject from anyone but the challenged player does nothing and sends no message.
      if ((this.emx1.booleanValue()) && (getServer().getScheduler().isQueued(this.task3))) {
        try {
          Player challenged = Bukkit.getPlayer(this.p2);
          if (challenged == null) {
            this.console.sendMessage(ChatColor.DARK_GRAY + "[x1] " + ChatColor.DARK_RED + "Error: Player Challenged Not Found!");
          }
          Player challenger = Bukkit.getPlayer(this.p1);
          if (challenger == null) {
            this.console.sendMessage(ChatColor.DARK_GRAY + "[x1] " + ChatColor.DARK_RED + "Error: Player Challenged Not Found!");
          }
          if (p.getName().equalsIgnoreCase(this.p2)) {
            getServer().getScheduler().cancelTask(this.task3);
            this.temp3 = getConfig().getInt("aceitar");
            // The broadcast names the rejecting player first, then the challenger.
            Bukkit.broadcastMessage(getConfig().getString("x1breject").replace("&", "§").replace("%player1%", this.p2).replace("%player2%", this.p1));
            this.emx1 = Boolean.valueOf(false);
            this.p1 = null;
            this.p2 = null;
            p.sendMessage(getConfig().getString("x1reject").replace("&", "§"));
          }
        } catch (Exception ex) {
          Bukkit.getLogger().severe("###Error Ocurred###");
          Bukkit.getLogger().severe("Error: " + ex.getMessage());
          Bukkit.getLogger().severe("Cause: " + ex.getCause());
          Bukkit.getLogger().severe("###################");
        }
      } else {
        p.sendMessage("§a§lError ******************8");
      }
    }
    return true;
  }
}
