/*
 * Supplies the rows of a collection widget that lists one week of a training plan. The constructor
 * reads the account and training ids saved for its widget id, loads the training, and fills steps
 * with the week that contains today, counted in whole weeks from the plan's start. getViewAt
 * builds each row, highlights the step dated today, and attaches a fill-in intent with the
 * training id. Rows are loaded only at construction, because onDataSetChanged does nothing.
 */
package sk.fenlevel.gcviewer.widgets;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Weeks;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.models.TrainingModel;
import sk.fenlevel.gcviewer.models.TrainingStepModel;
import sk.fenlevel.gcviewer.utils.CategoryUtils;

@SuppressLint("NewApi")
public class TrainingListProvider implements RemoteViewsService.RemoteViewsFactory {
	private int appWidgetId;
	private Context context = null;
	private ArrayList<TrainingStepModel> steps = new ArrayList<TrainingStepModel>();
	private SimpleDateFormat dateFormat;
	TrainingModel training = null;
	private long trainingId;
	/**
	 * Today's local midnight in millis, compared with each step's date.
	 */
	private long now;

	public TrainingListProvider(Context context, Intent intent) {
		this.context = context;
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// The line breaks make the date render as month, day and year on three lines.
		dateFormat = new SimpleDateFormat("MMM\ndd\nyyyy");

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		long accountId = sp.getLong("trainingWeekWidgetAccountId_" + appWidgetId, 0);
		trainingId = sp.getLong("trainingWeekWidgetTrainingId_" + appWidgetId, 0);
		populateListItem(accountId, trainingId);
	}

	private void populateListItem(long accountId, long trainingId) {
		DB database = DB.initialize(context.getApplicationContext());

		DateTime currentDate = new DateTime().withMillisOfDay(0);
		now = currentDate.getMillis();
		// Zero ids mean the widget is not configured; training stays null and the list stays
		// empty.
		if (accountId != 0 && trainingId != 0) {
			training = database.getTraining(trainingId);
		}

		if (training != null) {
			DateTime start = new DateTime(training.startDate);
			// Example: a start 10 days before today gives weeksBetween 1, so getWeek(1) is shown.
			Weeks weeks = Weeks.weeksBetween(start, currentDate);
			steps.addAll(training.getWeek(weeks.getWeeks()));
		}
	}

	@Override
	public int getCount() {
		return steps.size();
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, which hasStableIds declares stable.
		return position;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the host use its default loading view.
		return null;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		TrainingStepModel tim = steps.get(position);
		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.item_widget_training_week);
		view.setTextViewText(R.id.name_tv, training.name);
		// A step's note is shown in preference to its workout name.
		view.setTextViewText(R.id.info_tv, tim.note != null ? tim.note : tim.workoutName);
		view.setTextViewText(R.id.date_tv, dateFormat.format(new Date(tim.date)));

		// Highlighting needs an exact match with today's midnight, so only a step stored at that
		// instant is coloured red.
		if (tim.date == now) {
			view.setInt(R.id.trainingItem_rl, "setBackgroundColor", 0xffff0000);
			view.setInt(R.id.divider_vi, "setBackgroundColor", 0xffffffff);
			view.setTextColor(R.id.name_tv, 0xffffffff);
			view.setTextColor(R.id.info_tv, 0xffffffff);
			view.setTextColor(R.id.date_tv, 0xffffffff);
		} else {
			view.setInt(R.id.trainingItem_rl, "setBackgroundColor",
					CategoryUtils.getBackgroundColorDark(tim.workoutType));
			view.setInt(R.id.divider_vi, "setBackgroundColor", 0xff333333);
			view.setTextColor(R.id.name_tv, 0xff333333);
			view.setTextColor(R.id.info_tv, 0xff333333);
			view.setTextColor(R.id.date_tv, 0xff666666);
		}

		// An icon id of 0 means there is no icon, and the image is hidden.
		int image = CategoryUtils.getSportIconBlue(tim.workoutType);
		if (image == 0) {
			view.setViewVisibility(R.id.image_iv, View.GONE);
		} else {
			view.setViewVisibility(R.id.image_iv, View.VISIBLE);
			view.setImageViewResource(R.id.image_iv, image);
		}

		Intent i = new Intent();
		Bundle extras = new Bundle();
		extras.putLong("trainingId", trainingId);
		i.putExtras(extras);

		// The host merges this fill-in intent into the widget's pending-intent template when the
		// row is tapped.
		view.setOnClickFillInIntent(R.id.trainingItem_rl, i);

		return view;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onCreate() {

	}

	@Override
	public void onDataSetChanged() {
	}

	@Override
	public void onDestroy() {

	}

}
