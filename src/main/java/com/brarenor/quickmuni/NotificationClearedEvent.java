/*
 * Carries no data; an instance acts as a signal by its type alone.
 */
package com.brarenor.quickmuni;

class NotificationClearedEvent {
}
