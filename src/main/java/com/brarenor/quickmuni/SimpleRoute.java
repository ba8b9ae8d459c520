/*
 * Holds a route's tag and description as two public, mutable fields.
 */
package com.brarenor.quickmuni;

class SimpleRoute {
    public String tag;
    public String desc;
    public SimpleRoute(String tag, String desc) {
        this.tag = tag;
        this.desc = desc;
    }
}
