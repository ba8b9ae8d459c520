package com.brarenor.quickmuni;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders strings the way people read route names: runs of digits compare by value, so "2" comes
 * before "10" and "10" before "10R". Returns 0 only for equal strings.
 */
class NaturalOrderComparator implements Comparator<String>, Serializable {
    private static final long serialVersionUID = 1L;

    static final Comparator<String> HUMAN_ORDER = new NaturalOrderComparator();

    @Override
    public int compare(String a, String b) {
        int i = 0, j = 0;
        while (i < a.length() && j < b.length()) {
            if (Character.isDigit(a.charAt(i)) && Character.isDigit(b.charAt(j))) {
                int ei = i, ej = j;
                while (ei < a.length() && Character.isDigit(a.charAt(ei))) ei++;
                while (ej < b.length() && Character.isDigit(b.charAt(ej))) ej++;
                // Without leading zeros, a longer run is a bigger number.
                String na = a.substring(i, ei).replaceFirst("^0+", "");
                String nb = b.substring(j, ej).replaceFirst("^0+", "");
                int c = na.length() != nb.length() ? na.length() - nb.length() : na.compareTo(nb);
                if (c != 0) return c;
                i = ei;
                j = ej;
            } else {
                int c = a.charAt(i++) - b.charAt(j++);
                if (c != 0) return c;
            }
        }
        int c = (a.length() - i) - (b.length() - j);
        // Strings that differ only in leading zeros ("01", "1") still get an order.
        return c != 0 ? c : a.compareTo(b);
    }
}
