/*
 * Declares an empty class with no fields or methods.
 */
package sk.fenlevel.gcviewer.utils;

public class DialogUtils {
}
