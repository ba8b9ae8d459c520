package com.brarenor.quickmuni;

/**
 * Event holding only the agency, set once at construction.
 */
class ChangeNearbyHeaderEvent {
  Agency agency;
  public ChangeNearbyHeaderEvent(Agency agency) {
    this.agency = agency;
  }
}
