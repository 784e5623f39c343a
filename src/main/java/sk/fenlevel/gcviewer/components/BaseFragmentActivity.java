/*
 * Base activity that sets slide transitions on create and on pause, and wraps its base context
 * with the Calligraphy wrapper so its subclasses get that library's font handling.
 */
package sk.fenlevel.gcviewer.components;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import sk.fenlevel.gcviewer.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseFragmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInAnimation();
    }

    /**
     * Both transition methods are protected so subclasses can replace or suppress them.
     */
    protected void setInAnimation() {
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.pull_out_to_left);
    }

    @Override
    protected void onPause() {
        // The transition is overridden before super.onPause runs, so it applies to whatever
        // transition makes this screen leave.
        setOutAnimation();
        super.onPause();
    }

    protected void setOutAnimation() {
        overridePendingTransition(R.anim.pull_in_from_left, R.anim.pull_out_to_right);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
