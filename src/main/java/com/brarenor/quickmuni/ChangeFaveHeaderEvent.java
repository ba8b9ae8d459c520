package com.brarenor.quickmuni;

/**
 * Event holding only the agency a, set once at construction.
 */
class ChangeFaveHeaderEvent {
  Agency a;
  public ChangeFaveHeaderEvent(Agency a) {
    this.a = a;
  }
}
