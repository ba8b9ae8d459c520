package com.brarenor.quickmuni;

/**
 * Posted on the main bus when a stop card hides itself because it has no predictions.
 */
class StopCardHiddenEvent {
}
