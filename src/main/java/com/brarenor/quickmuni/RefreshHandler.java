/*
 * Callback interface with a single method run when refresh is clicked.
 */
package com.brarenor.quickmuni;

interface RefreshHandler {
    void refreshClicked();
}
