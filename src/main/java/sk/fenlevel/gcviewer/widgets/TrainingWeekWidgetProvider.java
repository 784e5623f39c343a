/*
 * Fills each home-screen widget instance with a list whose rows come from TrainingListService and
 * whose taps open MainActivity. onUpdate rebuilds the RemoteViews for every widget id it is given
 * and then calls the base class.
 */
package sk.fenlevel.gcviewer.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.components.MainActivity;

/**
 * The training week AppWidget: lists the week's steps of the plan chosen in
 * {@link TrainingConfigureActivity}, from {@link TrainingListService}.
 */
public class TrainingWeekWidgetProvider extends AppWidgetProvider {

	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		// The service learns which widget it serves from the widget id extra.
		Intent intent = new Intent(context, TrainingListService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Intents that differ only in extras compare as equal, so putting the intent's own URI in
		// its data makes each widget id's adapter intent distinct.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_training_week);
		views.setRemoteAdapter(R.id.trainings_lv, intent);
		views.setPendingIntentTemplate(R.id.trainings_lv,
				PendingIntent.getActivity(context, appWidgetId, new Intent(context, MainActivity.class), PendingIntent.FLAG_MUTABLE));
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i++) {
			updateAppWidget(context, appWidgetManager, appWidgetIds[i]);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
