/*
 * Function object bound to one LoadTask: call casts its argument to ActivityModel, passes it to
 * that task's _lambda$onPostExecute$5 and returns the result. Each factory call builds a new
 * instance, so every one keeps the task it was made for.
 */
package sk.fenlevel.gcviewer.fragments;

import rx.functions.Func1;

import sk.fenlevel.gcviewer.models.ActivityModel;

final /* synthetic */class AllActivitiesFragment$LoadTask$$Lambda$1 implements Func1 {
    private final AllActivitiesFragment.LoadTask arg$1;

    private AllActivitiesFragment$LoadTask$$Lambda$1(AllActivitiesFragment.LoadTask loadTask) {
        this.arg$1 = loadTask;
    }

    private static Func1 get$Lambda(AllActivitiesFragment.LoadTask loadTask) {
        return new AllActivitiesFragment$LoadTask$$Lambda$1(loadTask);
    }

    public static Func1 lambdaFactory$(AllActivitiesFragment.LoadTask loadTask) {
        return new AllActivitiesFragment$LoadTask$$Lambda$1(loadTask);
    }

    public Object call(Object obj) {
        return this.arg$1._lambda$onPostExecute$5((ActivityModel) obj);
    }
}
