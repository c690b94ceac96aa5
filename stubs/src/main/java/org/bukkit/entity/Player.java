// Stand-in for Bukkit's Player: an online player of the stand-in server; what reaches them is printed.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements Entity, CommandSender {
  private final String name;
  private Location location;
  private boolean op;
  private Player killer;

  public Player(String name, Location location) {
    this.name = name;
    this.location = location;
  }

  public String getName() {
    return name;
  }

  public void sendMessage(String message) {
    Bukkit.getServer().print("[" + name + "] " + message);
  }

  public void setOp(boolean op) {
    this.op = op;
  }

  /**
   * An op holds every permission here; in Bukkit an op lacks permissions whose default is false.
   */
  public boolean hasPermission(String permission) {
    return op || Bukkit.getServer().isDefaultPermission(permission);
  }

  public Location getLocation() {
    return location;
  }

  public World getWorld() {
    return location.getWorld();
  }

  public void teleport(Location location) {
    this.location = location;
    Bukkit.getServer().print("[tp] " + name + " at " + location);
  }

  public Player getKiller() {
    return killer;
  }

  public void setKiller(Player killer) {
    this.killer = killer;
  }
}
