/*
 * Enumerates the two values PAID and FREE, with no fields or behavior.
 */
package sk.fenlevel.gcviewer.utils;

public enum MonetizationType {
    PAID,

    FREE
}
