// Stand-in for Bukkit's EntityDamageByEntityEvent: one entity hits another; a listener may cancel the hit.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent {
  /**
   * Holds no victim, unlike Bukkit's.
   */
  private final Entity damager;
  private boolean cancelled;

  public EntityDamageByEntityEvent(Entity damager) {
    this.damager = damager;
  }

  public Entity getDamager() {
    return damager;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }
}
