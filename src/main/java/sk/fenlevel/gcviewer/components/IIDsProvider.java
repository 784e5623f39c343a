/*
 * Contract that returns an array of long IDs through getIDs.
 */
package sk.fenlevel.gcviewer.components;

public interface IIDsProvider {

    long[] getIDs();

}
