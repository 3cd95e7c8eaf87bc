/*
 * Pairs a menu entry's id with its display name; the constructor sets both once and they are only
 * read afterwards.
 */
package com.renrenor.batamciti.model;

public class TravelGuideMenuModel {
    String id;
    String name;

    public TravelGuideMenuModel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Returns the very String given to the constructor: the menu compares it with == against
     * the same literals.
     */
    public String getID() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }
}
