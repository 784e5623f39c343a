/*
 * Function object used as a Func1: it casts each argument to ActivityItem and returns what
 * AllActivitiesFragment._lambda$compareSelected$3 gives for it, with lambdaFactory$ always handing
 * out the one shared instance.
 */
package sk.fenlevel.gcviewer.fragments;

import rx.functions.Func1;

import sk.fenlevel.gcviewer.adapterItem.ActivityItem;

final /* synthetic */class AllActivitiesFragment$$Lambda$1 implements Func1 {
    private static final AllActivitiesFragment$$Lambda$1 instance = new AllActivitiesFragment$$Lambda$1();

    private AllActivitiesFragment$$Lambda$1() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    public Object call(Object obj) {
        return AllActivitiesFragment._lambda$compareSelected$3((ActivityItem) obj);
    }
}
