package com.brarenor.quickmuni;

/**
 * Event holding only the agency a, set once at construction.
 */
class ChangeNearbyHeaderEvent {
  Agency a;
  public ChangeNearbyHeaderEvent(Agency a) {
    this.a = a;
  }
}
