/*
 * Callback with one share action that takes no arguments and returns nothing.
 */
package sk.fenlevel.gcviewer.components;

public interface IShareListener {
    void share();
}
