/*
 * Clickable TextView used as a two-state button, with a background in the title colour when
 * selected and grey otherwise; setState stores the state and repaints at once.
 */
package sk.fenlevel.gcviewer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import sk.fenlevel.gcviewer.R;

/**
 * Custom button
 */
public class CustomRadioButton extends TextView {
    /**
     * Only STATE_SELECTED gives the title colour; any other value shows grey.
     */
    public static final int STATE_NOT_SELECTED = 0;
    public static final int STATE_SELECTED = 1;

    private int state = STATE_NOT_SELECTED;

    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setClickable(true);

        update();
    }

    /**
     * Updates the button's background
     */
    private void update() {
        setBackgroundColor(state == STATE_SELECTED ? getResources().getColor(R.color.title) : 0xFFAAAAAA);
    }

    /**
     * Sets the button's state
     *
     * @param state the new state
     */
    public void setState(int state) {
        this.state = state;
        update();
    }
}
