/*
 * Checked exception type that adds no state or behavior beyond Exception.
 */
package sk.fenlevel.gcviewer.errors;

public class UserNotLoggedInError extends Exception {

}
