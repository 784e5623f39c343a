/*
 * Listener given a scale, axis bounds, a maximum value and an except view.
 */
package sk.fenlevel.gcviewer.components;

import android.view.View;

public interface IGraphScaleListener {

    void setScale(float scale, double minAxis, double maxAxis, double maxValue, View except);

}
