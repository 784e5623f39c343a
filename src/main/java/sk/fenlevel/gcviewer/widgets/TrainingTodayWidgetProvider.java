/*
 * Draws the single-day training widget. For each widget it fetches today's step of the chosen plan
 * and shows its names, date, colour and icon, or a placeholder when there is none. The chosen
 * account and training ids live in shared preferences under keys ending in the widget id.
 * updateAppWidget writes them when given two nonzero ids and reads them back otherwise, so
 * onUpdate passes zeros. onDeleted removes the keys.
 */
package sk.fenlevel.gcviewer.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.MainActivity;
import sk.fenlevel.gcviewer.models.TrainingStepModel;
import sk.fenlevel.gcviewer.utils.CategoryUtils;

/**
 * Implementation of App Widget functionality.
 */
public class TrainingTodayWidgetProvider extends AppWidgetProvider {

	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, long accountId,
			long trainingId) {
		// Today's local midnight; the same value is used for the database lookup and for the
		// placeholder date.
		long now = new DateTime().withMillisOfDay(0).getMillis();

		// Both ids must be nonzero to be saved; if either is 0, both are reloaded from
		// preferences, e.g. when onUpdate passes 0 and 0.
		if (accountId != 0 && trainingId != 0) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong("trainingTodayWidgetAccountId_" + appWidgetId, accountId);
			editor.putLong("trainingTodayWidgetTrainingId_" + appWidgetId, trainingId);
			editor.commit();
		} else {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			accountId = sp.getLong("trainingTodayWidgetAccountId_" + appWidgetId, 0);
			trainingId = sp.getLong("trainingTodayWidgetTrainingId_" + appWidgetId, 0);
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM\ndd\nyyyy");

		DB database = DB.initialize(context.getApplicationContext());
		TrainingStepModel tim = database.getTrainingForToday(now, accountId, trainingId);

		// Construct the RemoteViews object
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_training_day);
		if (tim != null) {
			Intent intent = new Intent(context, MainActivity.class);
			intent.putExtra("trainingId", tim.trainingId);

			// Using the widget id as the request code gives each widget its own PendingIntent, and
			// FLAG_UPDATE_CURRENT replaces the extras of an earlier one.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			
			tim.processDescription();
			views.setTextViewText(R.id.name_tv, tim.trainingName);
			views.setTextViewText(R.id.info_tv, tim.title);
			views.setTextViewText(R.id.date_tv, dateFormat.format(new Date(tim.date)));
			views.setInt(R.id.trainingItem_rl, "setBackgroundColor",
					CategoryUtils.getBackgroundColorDark(tim.workoutType));
			
			int image = CategoryUtils.getSportIconBlue(tim.workoutType);
			if (image == 0) {
				views.setViewVisibility(R.id.image_iv, View.GONE);
			} else {
				views.setViewVisibility(R.id.image_iv, View.VISIBLE);
				views.setImageViewResource(R.id.image_iv, image);
			}
			views.setOnClickPendingIntent(R.id.trainingItem_rl, pendingIntent);
			// Instruct the widget manager to update the widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
		} else {
			// With no step for today, the placeholder shows today's date and text, and no icon.
			views.setTextViewText(R.id.date_tv, dateFormat.format(new Date(now)));
			views.setTextViewText(R.id.name_tv, context.getString(R.string.trainings_forToday));
			views.setTextViewText(R.id.info_tv, context.getString(R.string.trainings_noTraining));
			views.setViewVisibility(R.id.image_iv, View.GONE);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// When the user deletes the widget, delete the preference associated
		// with it.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		// Both keys are removed for each deleted widget id, and the edits are committed once.
		for (int i = 0; i < appWidgetIds.length; i++) {
			editor.remove("trainingTodayWidgetAccountId_" + appWidgetIds[i]);
			editor.remove("trainingTodayWidgetTrainingId_" + appWidgetIds[i]);
		}
		editor.commit();

		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// There may be multiple widgets active, so update all of them
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];

			// Zeros make updateAppWidget use the ids saved for this widget.
			updateAppWidget(context, appWidgetManager, appWidgetId, 0, 0);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
