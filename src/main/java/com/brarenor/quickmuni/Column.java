/*
 * A choice between a left and a right column.
 */
package com.brarenor.quickmuni;

public enum Column {
    LEFT, RIGHT
}
