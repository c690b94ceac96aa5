// Stand-in for Bukkit's Entity: what can deal damage; the stand-in's only entities are players.
package org.bukkit.entity;

public interface Entity {
}
