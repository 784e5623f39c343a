/*
 * Listener that shows a point at an offset or hides it, with an except graph.
 */
package sk.fenlevel.gcviewer.components;

import sk.fenlevel.gcviewer.views.StatsGraph;

public interface IGraphStatsListener {

    void showPoint(float offset, StatsGraph except);

    void hidePoint(StatsGraph except);

}
