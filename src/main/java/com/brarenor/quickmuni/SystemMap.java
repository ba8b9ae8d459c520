/*
 * Immutable description of a system map: title string resource, URL, icon resource and zoom level.
 */
package com.brarenor.quickmuni;

public class SystemMap {
  public final int title_id;
  public final String url;
  public final int icon;
  public final int zoom;

  public SystemMap(int title_id, String url, int icon, int zoom) {
    this.title_id = title_id;
    this.url = url;
    this.icon = icon;
    this.zoom = zoom;
  }

}
