/*
 * Maps an AccountModel account type to the class of the matching activities-list service. It only
 * selects a class and creates nothing.
 */
package sk.fenlevel.gcviewer.utils;

import sk.fenlevel.gcviewer.models.AccountModel;
import sk.fenlevel.gcviewer.services.GarminActivitiesListService;
import sk.fenlevel.gcviewer.services.SporttracksActivitiesListService;
import sk.fenlevel.gcviewer.services.StravaActivitiesListService;
import sk.fenlevel.gcviewer.services.TrainingPeaksActivitiesListService;

public class ServiceHelper {

    public static final Class getActivitiesListService(int type) {
        Class clz;

        switch (type) {
            case AccountModel.TYPE_GARMIN:
                clz = GarminActivitiesListService.class;
                break;
            case AccountModel.TYPE_SPORTTRACKS:
                clz = SporttracksActivitiesListService.class;
                break;
            case AccountModel.TYPE_STRAVA:
                clz = StravaActivitiesListService.class;
                break;
            case AccountModel.TYPE_TRAININGPEAKS:
                clz = TrainingPeaksActivitiesListService.class;
                break;
            // Any other type returns null, so callers have to check the result before using it.
            default:
                clz = null;
                break;
        }

        return clz;
    }
}
