/*
 * Listener told to show an area between two values, or hide it.
 */
package sk.fenlevel.gcviewer.components;

public interface IGraphAreaListener {

    void hideArea();

    void showArea(double lowerValue, double upperValue);

}
