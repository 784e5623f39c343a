/*
 * Contract with one setTitle method that takes no arguments and returns nothing.
 */
package sk.fenlevel.gcviewer.components;

public interface ITitleProvider {

    void setTitle();

}
