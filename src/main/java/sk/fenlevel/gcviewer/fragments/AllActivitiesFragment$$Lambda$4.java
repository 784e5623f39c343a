/*
 * Function object used as a Func1: it casts each argument to ActivityItem and returns the result
 * of AllActivitiesFragment._lambda$sendToStats$4, and lambdaFactory$ always returns one shared
 * instance.
 */
package sk.fenlevel.gcviewer.fragments;

import rx.functions.Func1;

import sk.fenlevel.gcviewer.adapterItem.ActivityItem;

final /* synthetic */class AllActivitiesFragment$$Lambda$4 implements Func1 {
    private static final AllActivitiesFragment$$Lambda$4 instance = new AllActivitiesFragment$$Lambda$4();

    private AllActivitiesFragment$$Lambda$4() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    public Object call(Object obj) {
        return AllActivitiesFragment._lambda$sendToStats$4((ActivityItem) obj);
    }
}
