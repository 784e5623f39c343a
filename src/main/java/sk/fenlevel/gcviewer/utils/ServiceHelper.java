package sk.fenlevel.gcviewer.utils;

import sk.fenlevel.gcviewer.services.GarminActivitiesListService;
import sk.fenlevel.gcviewer.services.SporttracksActivitiesListService;
import sk.fenlevel.gcviewer.services.StravaActivitiesListService;
import sk.fenlevel.gcviewer.services.TrainingPeaksActivitiesListService;

public class ServiceHelper {

    public static final Class getActivitiesListService(int type) {
        Class clz;

        switch (type) {
            case 0:
                clz = GarminActivitiesListService.class;
                break;
            case 1:
                clz = SporttracksActivitiesListService.class;
                break;
            case 2:
                clz = StravaActivitiesListService.class;
                break;
            case 4:
                clz = TrainingPeaksActivitiesListService.class;
                break;
            default:
                clz = null;
                break;
        }

        return clz;
    }
}
