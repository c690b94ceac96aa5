// Stand-in for Bukkit's ChatColor: the colours Main uses, each printed as its § code.
package org.bukkit;

public enum ChatColor {
  DARK_BLUE('1'), DARK_GREEN('2'), DARK_RED('4'), GOLD('6'), DARK_GRAY('8'), GREEN('a'), RED('c');

  private final char code;

  ChatColor(char code) {
    this.code = code;
  }

  public String toString() {
    return "§" + code;
  }
}
