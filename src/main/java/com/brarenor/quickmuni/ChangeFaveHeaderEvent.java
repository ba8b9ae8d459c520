package com.brarenor.quickmuni;

/**
 * Event holding only the agency, set once at construction.
 */
class ChangeFaveHeaderEvent {
  Agency agency;
  public ChangeFaveHeaderEvent(Agency agency) {
    this.agency = agency;
  }
}
