/*
 * Gives the widget host a TrainingListProvider built from the request intent, which carries the
 * widget id.
 */
package sk.fenlevel.gcviewer.widgets;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.RemoteViewsService;

@SuppressLint("NewApi")
public class TrainingListService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new TrainingListProvider(getApplicationContext(), intent);
	}
}
