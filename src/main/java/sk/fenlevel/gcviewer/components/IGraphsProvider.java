/*
 * Contract that exposes one integer graphs type through getGraphsType.
 */
package sk.fenlevel.gcviewer.components;

public interface IGraphsProvider {

    int getGraphsType();

}
