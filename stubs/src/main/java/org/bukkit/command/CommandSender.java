// Stand-in for Bukkit's CommandSender: whoever types a command and gets the replies.
package org.bukkit.command;

public interface CommandSender {
  void sendMessage(String message);
}
