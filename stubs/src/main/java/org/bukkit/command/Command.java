// Stand-in for Bukkit's Command: the command that reached onCommand; Main reads only its label.
package org.bukkit.command;

public class Command {
}
