/*
 * Receives favorite additions and removals, and a signal that favorites are ready.
 */
package com.brarenor.quickmuni;

interface FavoriteListener {
	void favoriteAdded(StreetCorner favorite);
	void favoriteRemoved(StreetCorner favorite);
	void favoritesAreReady();
}
