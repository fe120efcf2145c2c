/*
 * Wraps an ElderexBeaconManager; lacking equals and hashCode, holders compare by identity.
 */
package com.elderex.sdk.obfuscated;

import com.elderex.sdk.implementation.ElderexBeaconManager;

public final class ManagerHolder {
  public ElderexBeaconManager manager;

  public ManagerHolder(ElderexBeaconManager manager) {
    this.manager = manager;
  }
}
