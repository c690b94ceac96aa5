// Stand-in for Bukkit's JavaPlugin: the base of a plug-in, with its server and its data folder's config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public class JavaPlugin {
  private Server server;
  private File configFile;
  private FileConfiguration config;

  public void init(Server server, File dataFolder) {
    this.server = server;
    this.configFile = new File(dataFolder, "config.yml");
  }

  public Server getServer() {
    return server;
  }

  public void onEnable() {
  }

  public void onDisable() {
  }

  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    return false;
  }

  public void saveDefaultConfig() {
    if (configFile.exists())
      return;
    try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
      configFile.getParentFile().mkdirs();
      Files.copy(in, configFile.toPath());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void reloadConfig() {
    // A missing file throws here and no jar defaults are set; Bukkit loads an empty config backed
    // by the jar's config.yml.
    config = new FileConfiguration(configFile);
  }

  public FileConfiguration getConfig() {
    if (config == null)
      reloadConfig();
    return config;
  }

  public void saveConfig() {
    getConfig().save(configFile);
  }
}
