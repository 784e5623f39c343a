/*
 * Renders one workout's steps as a nested, indented column of tinted rows. LoadTask looks the
 * workout up in the local database by the id in the fragment arguments. If the workout is missing,
 * LoadTask fetches it from the remote workout API and stores it, then processes its steps and
 * hands it to fillView on the main thread. fillView sets the header and description, then walks
 * the step tree depth-first, adding one row per step and indenting each child by its depth. The
 * text of each row depends on the step type, the end condition type and the target type, and is
 * formatted with the user's unit preferences.
 */
package sk.fenlevel.gcviewer.fragments;

import android.annotation.SuppressLint;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.components.BaseSherlockFragment;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.components.IAccountProvider;
import sk.fenlevel.gcviewer.components.IPrefsProvider;
import sk.fenlevel.gcviewer.components.ITitleProvider;
import sk.fenlevel.gcviewer.models.PrefsModel;
import sk.fenlevel.gcviewer.models.WorkoutModel;
import sk.fenlevel.gcviewer.models.WorkoutStepModel;
import sk.fenlevel.gcviewer.services.GarminConnectApi;
import sk.fenlevel.gcviewer.utils.FormatUtils;
import sk.fenlevel.gcviewer.utils.LangUtils;
import sk.fenlevel.gcviewer.utils.TaskUtils;

public class
WorkoutDetailFragment
        extends BaseSherlockFragment
        implements ITitleProvider
{

    private View v;
    private WorkoutModel wm;
    private PrefsModel prefs;
    private long workoutId;
    private long accountId;
    /**
     * Kept from onCreateView because the rows are inflated later, once the data has loaded.
     */
    private LayoutInflater li;
    /**
     * Every step row is appended here in tree order.
     */
    private LinearLayout holder_ll;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // WorkoutsListFragment puts the workout id into these arguments under "_id".
        this.workoutId = this.getArguments().getLong("_id");
        this.prefs = ((IPrefsProvider) this.getActivity()).getPrefs();
        this.accountId = ((IAccountProvider) this.getActivity()).getAccountId();
        this.holder_ll = (LinearLayout) this.v.findViewById(R.id.holder_ll);
        
        // Loading starts only after prefs and holder_ll are set, because fillView and setName use
        // both.
        TaskUtils.startTask(new LoadTask());
    }

    public void fillView(WorkoutModel wm)
    {
        // nothing to show when the workout could not be loaded, or in a fragment detached meanwhile
        if (wm == null || this.getActivity() == null)
            return;

        // Stored in the field because setName reads wm.activityType when it formats cadence
        // targets.
        this.wm = wm;
        this.setHeader(wm.name, null);

        TextView info_tv = (TextView) this.v.findViewById(R.id.info_tv);
        // A missing or empty description hides the view instead of leaving a blank gap.
        if (wm.description != null && wm.description.length() > 0)
             info_tv.setText(wm.description);
        else info_tv.setVisibility(View.GONE);

        this.draw(wm.groups, 0);
    }

    /**
     * Pre-order traversal: each step is added before its children, so the children appear directly
     * below their parent. Example: a step with two children at offset 0 gives one row with a
     * margin of 0, then two rows with a margin of 15.
     */
    private void draw(ArrayList<WorkoutStepModel> groups, int offset)
    {
        for (int i = 0; i < groups.size(); i++)
        {
            WorkoutStepModel wsm = groups.get(i);
            this.drawItem(wsm, offset);
            if (wsm.groups.size() != 0)
                this.draw(wsm.groups, offset + 1);
        }
    }

    private void drawItem(WorkoutStepModel wsm, int offset)
    {
        RelativeLayout ll = (RelativeLayout) this.li.inflate(R.layout.item_workout_detail_list, null);
        this.setName(ll, wsm);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The indent grows by 15 pixels per level of nesting, so offset 2 gives a left margin of
        // 30.
        lp.leftMargin = 15 * offset;
        lp.bottomMargin = 5;
        this.holder_ll.addView(ll, lp);
    }

    @SuppressLint("NewApi")
	private void setName(RelativeLayout ll, WorkoutStepModel wsm)
    {
        // getStepType() decides the branch and the colour, while the label key is built from the
        // raw wsm.stepType field.
        int stepType = wsm.getStepType();
        int conditionType = wsm.endConditionType;

        TextView name_tv = (TextView) ll.findViewById(R.id.name_tv);
        name_tv.setText(LangUtils.getString("workout_" + wsm.stepType + "StepType", this.getActivity()));
        
        TextView condition_tv = (TextView) ll.findViewById(R.id.condition_tv);
        TextView target_tv = (TextView) ll.findViewById(R.id.target_tv);

        // Step type 0 shows its end value truncated to an int, followed by the repeat-times
        // string, and hides the target. For example, 3.0 becomes "3 " plus that string.
        if (stepType == WorkoutStepModel.TYPE_REPEAT)
        {
            condition_tv.setText((int) wsm.endConditionValue + " " + this.getString(R.string.workouts_repeatTimes));
            target_tv.setVisibility(View.GONE);
        }
        else
        {
            // Each end condition type picks its own formatter. A type not listed here leaves the
            // text that came with the inflated layout.
            switch (conditionType)
            {
                case WorkoutStepModel.CONDITION_TIME: condition_tv.setText(FormatUtils.toDuration(wsm.endConditionValue)); break;
                case WorkoutStepModel.CONDITION_LAP: condition_tv.setText(R.string.workout_conditionLap); break;
                case WorkoutStepModel.CONDITION_DISTANCE: condition_tv.setText(FormatUtils.toDistance(wsm.endConditionValue, this.prefs.metric)); break;
                case WorkoutStepModel.CONDITION_CALORIES: condition_tv.setText(FormatUtils.toCal(wsm.endConditionValue)); break;
                case WorkoutStepModel.CONDITION_HEART_RATE: condition_tv.setText(FormatUtils.toHeartRate(wsm.endConditionValue)); break;
                case WorkoutStepModel.CONDITION_POWER:
                    // For type 6 the sign chooses the below or above label, and only the magnitude
                    // is formatted. For example, -200 gives the below label followed by 200
                    // formatted as power.
                    double power = Math.abs(wsm.endConditionValue);
                    if (wsm.endConditionValue < 0)
                         condition_tv.setText(this.getString(R.string.workout_powerBelow) + " " + FormatUtils.toPower(power));
                    else condition_tv.setText(this.getString(R.string.workout_powerAbove) + " " + FormatUtils.toPower(power));
                    break;
            }

            // A target is shown as a low-high range. For heart rate, power and cadence, only the
            // second value goes through the formatter and the first is truncated to an int. For
            // example, heart rate 120.0 to 150.0 reads "120 - " followed by the formatted 150.
            // Target type 0 hides the view.
            switch (wsm.targetType)
            {
                case WorkoutStepModel.TARGET_NONE: target_tv.setVisibility(View.GONE); break;
                case WorkoutStepModel.TARGET_HEART_RATE: target_tv.setText((int) wsm.targetValueOne + " - " + FormatUtils.toHeartRate(wsm.targetValueTwo)); break;
                case WorkoutStepModel.TARGET_SPEED: target_tv.setText(FormatUtils.toSpeed(wsm.targetValueOne, this.prefs.metric) + " - " + FormatUtils.toSpeed(wsm.targetValueTwo, this.prefs.metric)); break;
                case WorkoutStepModel.TARGET_POWER: target_tv.setText((int) wsm.targetValueOne + " - " + FormatUtils.toPower(wsm.targetValueTwo)); break;
                case WorkoutStepModel.TARGET_PACE: target_tv.setText(FormatUtils.toShortPace(wsm.targetValueOne, this.prefs.metric) + " - " + FormatUtils.toShortPace(wsm.targetValueTwo, this.prefs.metric)); break;
                case WorkoutStepModel.TARGET_CADENCE:
                    // FormatUtils formats cadence only for cycling. Other activity types get both
                    // values as ints with a plain "spm" suffix.
                    if (this.wm.activityType.equals("cycling"))
                         target_tv.setText((int) wsm.targetValueOne + " - " + FormatUtils.toCadence(wsm.targetValueTwo));
                    else target_tv.setText((int) wsm.targetValueOne + " - " + (int) wsm.targetValueTwo + "spm");
                    break;
            }
        }

        // Each step type maps to its own ARGB tint. An unlisted type keeps 0, which is fully
        // transparent.
        int col = 0;
        switch (stepType)
        {
            case WorkoutStepModel.TYPE_INTERVAL:
                col = 0xFFFECAC8;
                break;
            case WorkoutStepModel.TYPE_WARMUP:
                col = 0xFFFDE8B4;
                break;
            case WorkoutStepModel.TYPE_COOLDOWN:
                col = 0xFFD3DCED;
                break;
            case WorkoutStepModel.TYPE_REPEAT:
                col = 0xFFA4A4A4;
                break;
            case WorkoutStepModel.TYPE_REST:
                col = 0xFFD0E1C3;
                break;
            case WorkoutStepModel.TYPE_OTHER:
                col = 0xFF9CF5EC;
                break;
            case WorkoutStepModel.TYPE_RECOVERY:
                col = 0xFFE4D0F4;
                break;
        }

        // The gradient runs from top to bottom, from transparent white into the tint, and has
        // rounded corners.
        int[] cols = {0x00FFFFFF, col};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, cols);
        gd.setCornerRadius(10.0f);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable. The
        // NewApi suppression on this method covers the guarded call.
        if (Build.VERSION.SDK_INT < 16) ll.setBackgroundDrawable(gd);
        else ll.setBackground(gd);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The workout id is saved under the same "_id" key that the arguments use.
        outState.putLong("_id", this.workoutId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.li = inflater;
        this.v = inflater.inflate(R.layout.fragment_workout_detail, null);
        return this.v;
    }

    @Override
    public void setTitle()
    {

    }

    private class LoadTask extends AsyncTask<Void, Void, Void>
    {
        private WorkoutModel wm;

        @Override
        protected Void doInBackground(Void... params)
        {
            DB database = DB.initialize(GCViewerApp.getInstance());
            this.wm = database.getWorkout(workoutId);
            // When the workout is not in the local store, it is downloaded and cached.
            if (this.wm == null)
            {
                this.publishProgress();

                try
                {
                    database.getAccount(Math.abs(accountId));
                    GarminConnectApi api = GCViewerApp.getInstance().getUserComponent(accountId).getGarminConnect();
                    String resp = api.get("https://connect.garmin.com/proxy/workout-service-1.0/json/workout/" + workoutId);
                    // The response is parsed as JSON, the workout object is taken from a fixed
                    // wrapper key, and WorkoutModel.fromGarminJSON builds the model from it.
                    JSONObject item = (new JSONObject(resp)).getJSONObject("com.garmin.connect.workout.json.UserWorkoutJson");
                    this.wm = WorkoutModel.fromGarminJSON(item);
                    this.wm.accountId = accountId;
                    // The model is tagged with this account and type 1, then written to the
                    // database so the next lookup finds it locally.
                    this.wm.type = WorkoutModel.TYPE_TRAINING;
                    database.addWorkout(this.wm);
                }
                catch (Exception e)
                {
                    // Failures are only printed. If the model was never built, wm stays null and
                    // fillView returns without drawing anything.
                    e.printStackTrace();
                }
            }

            // Steps are processed on the background thread, and only for a workout that actually
            // loaded.
            if (this.wm != null)
                this.wm.processSteps();

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            fillView(this.wm);
            super.onPostExecute(result);
        }
    }
}
