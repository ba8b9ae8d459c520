/*
 * A street corner: a titled point with latitude, longitude, the stop tags served there and its
 * agency, passed between components as a Parcelable or Serializable. Corners sort by distance from
 * one location that all instances share, set through setLocation, so an ascending sort puts the
 * nearest corner first. The agency object itself is never written out. Only its name travels, and
 * verifyAgency looks the object up again in MainActivity.sAgencyByName.
 */
package com.brarenor.quickmuni;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class StreetCorner implements Parcelable, Serializable, Comparable<StreetCorner> {
  private static final long serialVersionUID = -5008660874878677268L;
  /**
   * Shared by all corners and null until setLocation receives a non-null fix; until then every
   * comparison returns 0.
   */
  private static volatile Location currentLoc = null;
  /**
   * Scratch buffers for Location.distanceBetween, which writes the distance in metres into element
   * 0.
   */
  float[] distMe = new float[1];
  float[] distS = new float[1];

  public String title;
  public double lat;
  public double lon;
  public List<String> stops = new ArrayList<String>();
  public String multistop;
  public String agencyName;
  public transient Agency agency;

  public transient String hideList = null;
  public boolean userClosedMe = false;

  /**
   * Reads the fields in exactly the order writeToParcel writes them; stops is filled into the list
   * created by its field initializer.
   */
  private StreetCorner(Parcel in) {
    title = in.readString();
    lat = in.readDouble();
    lon = in.readDouble();
    multistop = in.readString();
    in.readStringList(stops);
    agencyName = in.readString();
    verifyAgency();
  }

  public StreetCorner(Agency agency, String title, double lat, double lon, String stopTag,
                      String multistop) {
    super();
    this.title = title;
    this.lat = lat;
    this.lon = lon;
    stops.add(stopTag);
    this.multistop = multistop;
    this.agency = agency;
    this.agencyName = agency.getName();
  }

  /**
   * Keeps the caller's list itself as stops, so later changes to that list show up in this corner.
   */
  public StreetCorner(Agency agency, String title, double lat, double lon, List<String> stopList,
                      String multistop) {
    super();
    this.title = title;
    this.lat = lat;
    this.lon = lon;
    stops = stopList;
    this.multistop = multistop;
    this.agency = agency;
    this.agencyName = agency.getName();
  }

  public static void setLocation(Location loc) {
    if (loc != null) {
      LLog.i("otto", "STREETCORNER has new static location: " + loc);
      currentLoc = loc;
    }
  }

  /**
   * Restores the agency after unparcelling or deserialization; it stays null if the name is absent
   * from the map.
   */
  void verifyAgency() {
    if (agency == null)
      agency = MainActivity.sAgencyByName.get(agencyName);
  }

  /**
   * Compares the two distances from currentLoc in metres, so a corner 120 m away compared with one
   * 300 m away returns -1. No location, a null argument or any exception gives 0.
   */
  @Override
  public int compareTo(StreetCorner corner) {
    if (currentLoc == null || corner == null)
      return 0;
    int ret = 0;
    try {
      Location.distanceBetween(lat, lon, currentLoc.getLatitude(), currentLoc.getLongitude(),
          distMe);
      Location.distanceBetween(corner.lat, corner.lon, currentLoc.getLatitude(),
          currentLoc.getLongitude(), distS);
      if (distMe[0] == distS[0])
        return 0;
      if (distMe[0] < distS[0])
        ret = -1;
      else
        ret = 1;
    } catch (Exception e) {
    }
    return ret;
  }

  @Override
  public boolean equals(Object o) {
    boolean equal = false;
    if (o instanceof StreetCorner) {
      StreetCorner other = (StreetCorner) o;
      equal = (this.title.equals(other.title) && this.lat == other.lat && this.lon == other.lon && this.stops
          .equals(other.stops));
    }
    return equal;
  }

  /**
   * Uses only title, lat and lon, all of which equals also checks, so equal corners share a hash.
   */
  @Override
  public int hashCode() {
    return (title + lat + lon).hashCode();
  }

  @Override
  public String toString() {
    return title;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(title);
    dest.writeDouble(lat);
    dest.writeDouble(lon);
    dest.writeString(multistop);
    dest.writeStringList(stops);
    dest.writeString(agencyName);
  }

  public static final Parcelable.Creator<StreetCorner> CREATOR = new Parcelable.Creator<StreetCorner>() {
    public StreetCorner createFromParcel(Parcel in) {
      return new StreetCorner(in);
    }

    public StreetCorner[] newArray(int size) {
      return new StreetCorner[size];
    }
  };
}
