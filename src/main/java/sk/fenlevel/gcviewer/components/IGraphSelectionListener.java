/*
 * Listener for selecting a value and item, or deselecting, each with an except view.
 */
package sk.fenlevel.gcviewer.components;

import android.view.View;

public interface IGraphSelectionListener {

    void select(float value, int selectedItem, View except);

    void deselect(View except);

}
