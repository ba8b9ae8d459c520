/*
 * Holds one navigation entry: its kind, icon, label, route, optional URL and zoom, and the agency
 * it belongs to. Only the agency's name survives serialization, because the Agency reference is
 * transient and comes back null.
 */
package com.brarenor.quickmuni;

import java.io.Serializable;

class NavItem implements Serializable
{
    final NavType type;
    final int icon;
    final String text;
    final String route;
    final String url;
    final transient Agency agency; // not serialized; agencyName is kept instead
    final int zoom;
    String agencyName;
    
    public NavItem(NavType type, Agency agency, String text, int icon, String route) {
        // Items made this way have no URL and zoom 0.
        this(type, agency, text, icon, route, null, 0);
    }
    
    public NavItem(NavType type, Agency agency, String text, int icon, String route, String url, int zoom) {
        this.agency = agency;
        this.icon = icon;
        this.text = text;
        this.route = route;
        this.url = url;
        this.zoom = zoom;
        this.type = type;
        // Without an agency, agencyName stays null.
        if (agency != null)
            this.agencyName = agency.getName();
    }
}
