/*
 * String and map helpers with no shared state: word capitalization with optional custom
 * delimiters, and decoding of an encoded polyline into latitude-longitude points.
 */
package com.brarenor.quickmuni;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for various useful things.
 */
public class Util {

  /**
   * Title-cases the first character of each word; words are separated by the given
   * delimiters, or by whitespace if delimiters is null.
   */
  public static String capitalize(String str, String delimiters) {
    // Null delimiters means whitespace, and an empty delimiter string returns str unchanged. For
    // example, capitalize("new york-city", "- ") gives "New York-City", because each delimiter
    // marks the next character for title case.
    char[] delimiterChars = (delimiters != null ? delimiters.toCharArray() : null);
    int delimLen = delimiterChars == null ? -1 : delimiterChars.length;
    if (str == null || str.length() == 0 || delimLen == 0) {
      return str;
    }
    int strLen = str.length();
    StringBuffer buffer = new StringBuffer(strLen);
    boolean capitalizeNext = true;
    for (int i = 0; i < strLen; i++) {
      char ch = str.charAt(i);
      if (isDelimiter(ch, delimiterChars)) {
        buffer.append(ch);
        capitalizeNext = true;
      } else if (capitalizeNext) {
        buffer.append(Character.toTitleCase(ch));
        capitalizeNext = false;
      } else {
        buffer.append(ch);
      }
    }
    return buffer.toString();
  }

  public static String capitalizeFully(String str, String delimiters) {
    char[] delimiterChars = (delimiters != null ? delimiters.toCharArray() : null);
    int delimLen = delimiterChars == null ? -1 : delimiterChars.length;
    if (str == null || str.length() == 0 || delimLen == 0)
      return str;
    // Lowercases first, so "SAN FRANCISCO" with null delimiters becomes "San Francisco"; the
    // repeated guard keeps toLowerCase from being called on a null str.
    return capitalize(str.toLowerCase(), delimiters);
  }

  /**
   * Whether ch is one of the delimiters, or whitespace if delimiters is null.
   */
  private static boolean isDelimiter(char ch, char[] delimiters) {
    if (delimiters == null)
      return Character.isWhitespace(ch);
    for (int i = 0, isize = delimiters.length; i < isize; i++) {
      if (ch == delimiters[i]) {
        return true;
      }
    }
    return false;
  }

  /** Decode an encoded polyline string **/
  public static List<LatLng> decodePolyLine(final String poly) {
    // Each point is two variable-length fields, latitude then longitude, read five bits per
    // character until a character falls below the continuation threshold. The low bit of each
    // field selects the complemented form, and each field is a delta added to a running total that
    // is scaled by 1e-5. A string that ends mid-field makes charAt throw.
    int len = poly.length();
    int index = 0;
    List<LatLng> decoded = new ArrayList<LatLng>();
    int lat = 0;
    int lng = 0;
    while (index < len) {
      int b;
      int shift = 0;
      int result = 1;
      do {
        b = poly.charAt(index++) - 63 - 1;
        result += b << shift;
        shift += 5;
      } while (b >= 0x1f);
      lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
      shift = 0;
      result = 1;
      do {
        b = poly.charAt(index++) - 63 - 1;
        result += b << shift;
        shift += 5;
      } while (b >= 0x1f);
      lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
      decoded.add(new LatLng(lat * 1e-5, lng * 1e-5));
    }
    return decoded;
  }

}
