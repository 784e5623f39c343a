/*
 * Shows graphs for a single activity. The base class loads the activity and its track. Once the
 * activity loads, the action bar is filled; once the track loads, the graph fragment receives the
 * model and the graph type taken from the intent extras.
 */
package sk.fenlevel.gcviewer;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import sk.fenlevel.gcviewer.components.BaseDetailFragmentActivity;
import sk.fenlevel.gcviewer.fragments.ActivityDetailGraphsFragment;
import sk.fenlevel.gcviewer.models.ActivityModel;

public class GraphDetailsActivity extends BaseDetailFragmentActivity {
    private ActivityModel am;
    private int graphType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read only from the intent extras; the saved state is not consulted.
        graphType = getIntent().getExtras().getInt("graphType");


        setContentView(R.layout.activity_detail_graphs);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                NavUtils.navigateUpFromSameTask(this);
                return true;
            }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityLoaded(ActivityModel am) {
        fillActionBar(am);
        super.onActivityLoaded(am);
    }

    @Override
    protected void onTrackLoaded(ActivityModel am) {
        this.am = am;
        initView();
        super.onTrackLoaded(am);
    }

    /**
     * The fragment comes from the layout set in onCreate, so this relies on onTrackLoaded being
     * called after setContentView.
     */
    private void initView() {
        ActivityDetailGraphsFragment adgf = (ActivityDetailGraphsFragment) getSupportFragmentManager().findFragmentById(R.id.graphs_fr);
        adgf.setData(am, graphType);
    }
}
