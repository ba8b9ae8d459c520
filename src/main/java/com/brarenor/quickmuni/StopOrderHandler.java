/*
 * One-method callback interface; implementers receive onStopOrderChanged with no arguments.
 */
package com.brarenor.quickmuni;

interface StopOrderHandler {
    void onStopOrderChanged();
}
