// Stand-in for Bukkit's static Bukkit class: each call answers from the one running stand-in server.
package org.bukkit;

import java.util.logging.Logger;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public final class Bukkit {
  private static Server server;

  static void setServer(Server server) {
    Bukkit.server = server;
  }

  public static Server getServer() {
    return server;
  }

  public static ConsoleCommandSender getConsoleSender() {
    return server.getConsoleSender();
  }

  public static Player getPlayer(String name) {
    return server.getPlayer(name);
  }

  /**
   * Gives the Server itself, unlike Bukkit, which gives a BukkitScheduler.
   */
  public static Server getScheduler() {
    return server;
  }

  public static void broadcastMessage(String message) {
    server.broadcastMessage(message);
  }

  public static Logger getLogger() {
    return Logger.getLogger("Minecraft");
  }
}
