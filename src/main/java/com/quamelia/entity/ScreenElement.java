/*
 * Immutable data for one menu row: its title, a type that picks the action, and typeExtra, the
 * page or URL that action uses.
 */
package com.quamelia.entity;

public class ScreenElement {

    private final String title;

    private final String type;

    private final String typeExtra;

    public ScreenElement(String title, String type, String typeExtra) {
        this.title = title;
        this.type = type;
        this.typeExtra = typeExtra;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getTypeExtra() {
        return typeExtra;
    }

    @Override
    public String toString() {
        return title; // the text of a list row
    }
}
