/*
 * Reuses the parent configuration screen for the single-day widget and changes only what a tap on
 * a training does.
 */
package sk.fenlevel.gcviewer.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * The configuration screen for the {@link TrainingTodayWidgetProvider
 * TrainingTodayWidgetProvider} AppWidget.
 */
public class TrainingTodayConfigureActivity extends TrainingConfigureActivity {
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// updateAppWidget receives both ids, saves them under this widget's keys when both are
		// nonzero, and draws the widget. The OK result then returns the widget id together with
		// the account and training ids.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(TrainingTodayConfigureActivity.this);
		TrainingTodayWidgetProvider.updateAppWidget(TrainingTodayConfigureActivity.this, appWidgetManager, mAppWidgetId,
				accountId, id);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		resultValue.putExtra("_id", accountId);
		resultValue.putExtra("trainingId", id);
		setResult(RESULT_OK, resultValue);

		finish();
	}

}
