/*
 * Contract for something that stores and returns the current ActivityModel.
 */
package sk.fenlevel.gcviewer.components;

import sk.fenlevel.gcviewer.models.ActivityModel;

public interface IActivityProvider {

    public void setActivity(ActivityModel am);

    public ActivityModel getActivity();
}
