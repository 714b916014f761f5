/*
 * Base class for a curve that reshapes an axis value; subclasses supply filterAxis and
 * toSaveString.
 */
package com.renrinix.freeflight3.utils;

/**
 * Curve applied to a stick axis value in [-1, 1]. Filters with the same save string draw the same
 * curve and are equal.
 */
public abstract class AxisFilter {

    private final String name;

    public AxisFilter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract float filterAxis(float initialValue);

    /**
     * Text from which the filter can be rebuilt (e.g. to persist it in the settings).
     */
    public abstract String toSaveString();

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode both rest on toSaveString, so two objects of different subclasses
        // with the same save string match as keys in a HashMap or HashSet.
        return (o instanceof AxisFilter) && toSaveString().equals(((AxisFilter) o).toSaveString());
    }

    @Override
    public int hashCode() {
        return toSaveString().hashCode();
    }
}
