/*
 * Shows a dialog for choosing a date range, either with one of six preset buttons (this or last
 * year, month, week) or with a start and an end DatePicker, and reports a selection code plus
 * start and end milliseconds to a DialogListener. onCreateDialog reads the first selection and
 * dates from the arguments, builds the panels inside one inflated holder and shows either the
 * preset panel or the picker panel. The positive and negative buttons are rewired once the dialog
 * is shown, so that Back can return from the picker panel to the presets without closing.
 * setListener must be called before any button is pressed, since onSet and onCancel call the
 * listener directly.
 */
package sk.fenlevel.gcviewer.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.views.CustomRadioButton;

public class DatePickerFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Selection codes passed in the "selectionType" argument and reported to the listener;
     * SELECTION_NONE (0) is also what onSet treats as no result.
     */
    public static final int SELECTION_NONE = 0;
    public static final int SELECTION_THIS_YEAR = 1;
    public static final int SELECTION_LAST_YEAR = 2;
    public static final int SELECTION_THIS_MONTH = 3;
    public static final int SELECTION_LAST_MONTH = 4;
    public static final int SELECTION_THIS_WEEK = 5;
    public static final int SELECTION_LAST_WEEK = 6;
    public static final int SELECTION_CUSTOM_DATE = 7;

    private View holder;
    private LayoutInflater layoutInflater;
    private AlertDialog alertDialog;
    private View pickerView1;
    private View pickerView2;
    private View pickerFast;
    private View selectedView;
    private DialogListener listener;
    private CustomRadioButton lastButton;
    private int selectionType = SELECTION_NONE;

    public DatePickerFragment() {
        // Keeps the same instance across configuration changes, so fields such as listener and
        // selectionType survive a rotation.
        setRetainInstance(true);
    }

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        layoutInflater = getActivity().getLayoutInflater();
        holder = layoutInflater.inflate(R.layout.dialog_date_holder, null);
        pickerView1 = createDateSelectView(R.id.dateRange1_in);
        pickerView2 = createDateSelectView(R.id.dateRange2_in);
        pickerFast = createFastView();

        selectionType = getArguments().getInt("selectionType");

        // For a preset code the matching button is drawn checked; SELECTION_CUSTOM_DATE opens the
        // picker panel directly; SELECTION_NONE opens the presets with nothing checked.
        if (selectionType == SELECTION_NONE) {
            selectView(pickerFast);
        } else if (selectionType == SELECTION_CUSTOM_DATE) {
            selectView(pickerView1);
        } else {
            selectView(pickerFast);
            selectFastButton(selectionType);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Both buttons get null listeners here and the real handlers are attached in showListener,
        // because handlers given to the builder would always close the dialog on click.
        builder.setTitle(R.string.optionsTitle_setDateRange)
                .setView(holder)
                .setPositiveButton(R.string.optionsButton_setRange, null)
                .setNegativeButton(R.string.optionsButton_cancelRange, null);

        alertDialog = builder.create();
        alertDialog.setOnShowListener(showListener);

        return alertDialog;
    }

    /**
     * Marks the preset button for a stored selection code as checked (state 1) and remembers it as
     * lastButton, so a later click can uncheck it; only codes 1 to 6 map to a button.
     */
    private void selectFastButton(int selection) {
        int viewId = 0;
        switch (selection) {
            case SELECTION_THIS_YEAR:
                viewId = R.id.dateThisYear_btn;
                break;
            case SELECTION_LAST_YEAR:
                viewId = R.id.dateLastYear_btn;
                break;
            case SELECTION_THIS_MONTH:
                viewId = R.id.dateThisMonth_btn;
                break;
            case SELECTION_LAST_MONTH:
                viewId = R.id.dateLastMonth_btn;
                break;
            case SELECTION_THIS_WEEK:
                viewId = R.id.dateThisWeek_btn;
                break;
            case SELECTION_LAST_WEEK:
                viewId = R.id.dateLastWeek_btn;
                break;
        }
        CustomRadioButton crb = (CustomRadioButton) pickerFast.findViewById(viewId);
        crb.setState(1);
        lastButton = crb;
    }

    private View createFastView() {
        View v = holder.findViewById(R.id.dateFast_in);

        v.findViewById(R.id.dateThisYear_btn).setOnClickListener(fastClickListener);
        v.findViewById(R.id.dateLastYear_btn).setOnClickListener(fastClickListener);
        v.findViewById(R.id.dateThisMonth_btn).setOnClickListener(fastClickListener);
        v.findViewById(R.id.dateLastMonth_btn).setOnClickListener(fastClickListener);
        v.findViewById(R.id.dateThisWeek_btn).setOnClickListener(fastClickListener);
        v.findViewById(R.id.dateLastWeek_btn).setOnClickListener(fastClickListener);
        v.findViewById(R.id.dateCustom_btn).setOnClickListener(fastClickListener);

        return v;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Finds one picker panel in holder and, when "startDate" is not Long.MIN_VALUE, preloads its
     * start and end pickers from the "startDate" and "endDate" arguments; for example, month 3 of
     * a DateTime becomes month 2 in init. On Honeycomb and later the calendar part of each picker
     * is hidden so only the spinners show.
     */
    @SuppressLint("NewApi")
    private View createDateSelectView(int id) {
        View v = holder.findViewById(id);

        DatePicker startDp = (DatePicker) v.findViewById(R.id.start_dp);
        DatePicker endDp = (DatePicker) v.findViewById(R.id.end_dp);
        if (getArguments().getLong("startDate") != Long.MIN_VALUE) {
            // DatePicker months are zero-based
            DateTime lt = new DateTime(getArguments().getLong("startDate"));
            startDp.init(lt.getYear(), lt.getMonthOfYear() - 1, lt.getDayOfMonth(), null);

            lt = new DateTime(getArguments().getLong("endDate"));
            endDp.init(lt.getYear(), lt.getMonthOfYear() - 1, lt.getDayOfMonth(), null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            startDp.setCalendarViewShown(false);
			endDp.setCalendarViewShown(false);
        }

        return v;
    }

    private View.OnClickListener fastClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The custom button switches to the picker panel and relabels the negative button as
            // Back; the other buttons act as a radio group, resetting the previous one to state 0
            // and setting the clicked one to 1.
            if (v.getId() == R.id.dateCustom_btn) {
                selectView(pickerView1);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.date_back);
			} else {
                CustomRadioButton crb = (CustomRadioButton) v;

                if (lastButton != null) {
                    lastButton.setState(0);
                }

                crb.setState(1);
                lastButton = crb;
            }
        }
    };

    private DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            // Dialog buttons exist only once the dialog is shown, so their listeners are replaced
            // here; positive reports the range through onSet and then closes.
            Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSet();
                    alertDialog.dismiss();
                }
            });
            b = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On the picker panel the negative button acts as Back, restoring its label
                    // and showing the presets while the dialog stays open; on the presets it
                    // reports a cancel and closes.
                    if (selectedView == pickerView1) {
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.optionsButton_cancelRange);
                        selectView(pickerFast);
                    } else {
                        onCancel();
                        alertDialog.dismiss();
                    }
                }
            });

            // Covers a dialog opened straight on the picker panel (SELECTION_CUSTOM_DATE), where
            // the label has not yet been set to Back by a click.
            if (selectedView == pickerView1) {
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.date_back);
            }
        }
    };

    /**
     * Shows exactly one of the three panels and records it in selectedView, which the button
     * handlers and onSet use to decide what the buttons mean.
     */
    private void selectView(View v) {
        pickerView1.setVisibility(pickerView1 == v ? View.VISIBLE : View.GONE);
        pickerView2.setVisibility(pickerView2 == v ? View.VISIBLE : View.GONE);
        pickerFast.setVisibility(pickerFast == v ? View.VISIBLE : View.GONE);
        selectedView = v;
    }

    protected void onCancel() {
        // A cancel is reported as code 0 with both dates Long.MIN_VALUE, the same marker
        // createDateSelectView treats as no stored range.
        listener.onDateSet(SELECTION_NONE, Long.MIN_VALUE, Long.MIN_VALUE);
    }

    protected void onSet() {
        // Both ends start at today's local midnight and are then moved to the range boundaries;
        // endCal is set to the first instant after the range and 1 ms is taken off below. Example,
        // this month on the 15th: start is the 1st at 00:00, end is the 1st of next month minus 1
        // ms, so 23:59:59.999 on the last day.
        DateTime startCal = (new DateTime()).withMillisOfDay(0);
        DateTime endCal = (new DateTime()).withMillisOfDay(0);

        if (selectedView == pickerFast && lastButton != null) {
            int id = lastButton.getId();
            if (id == R.id.dateThisYear_btn) {
                selectionType = SELECTION_THIS_YEAR;
                startCal = startCal.withDayOfYear(1);
                endCal = startCal.plusYears(1);
            } else if (id == R.id.dateLastYear_btn) {
                selectionType = SELECTION_LAST_YEAR;
                startCal = startCal.withDayOfYear(1).minusYears(1);
                endCal = startCal.plusYears(1);
            } else if (id == R.id.dateThisMonth_btn) {
                selectionType = SELECTION_THIS_MONTH;
                startCal = startCal.withDayOfMonth(1);
                endCal = startCal.plusMonths(1);
            } else if (id == R.id.dateLastMonth_btn) {
                selectionType = SELECTION_LAST_MONTH;
                startCal = startCal.withDayOfMonth(1).minusMonths(1);
                endCal = startCal.plusMonths(1);
            } else if (id == R.id.dateThisWeek_btn) {
                selectionType = SELECTION_THIS_WEEK;
                // Weeks start on Monday: on a Thursday, this week runs from Monday 00:00 to next
                // Monday minus 1 ms, and last week is the same span one week earlier.
                startCal = startCal.withDayOfWeek(DateTimeConstants.MONDAY);
                endCal = startCal.plusWeeks(1);
            } else if (id == R.id.dateLastWeek_btn) {
                selectionType = SELECTION_LAST_WEEK;
                startCal = startCal.withDayOfWeek(DateTimeConstants.MONDAY).minusWeeks(1);
                endCal = startCal.plusWeeks(1);
            }
		} else if (selectedView == pickerView1) {
            selectionType = SELECTION_CUSTOM_DATE;
            DatePicker startDp = (DatePicker) pickerView1.findViewById(R.id.start_dp);
            DatePicker endDp = (DatePicker) pickerView1.findViewById(R.id.end_dp);
            // DatePicker months are zero-based, hence the +1; the end date gets one more day so
            // that, after the 1 ms is removed, the chosen end day is included in full.
            startCal = startCal
                    .withYear(startDp.getYear())
                    .withMonthOfYear(startDp.getMonth() + 1)
                    .withDayOfMonth(startDp.getDayOfMonth());
            endCal = endCal
                    .withYear(endDp.getYear())
                    .withMonthOfYear(endDp.getMonth() + 1)
                    .withDayOfMonth(endDp.getDayOfMonth()).plusDays(1);
        } else {
            selectionType = SELECTION_NONE;
        }

        endCal = endCal.minusMillis(1);
        // When no preset is checked and the picker panel is not shown, nothing is chosen and the
        // result is reported as a cancel.
        if (selectionType == SELECTION_NONE) {
            onCancel();
        } else {
            listener.onDateSet(selectionType, startCal.getMillis(), endCal.getMillis());
        }
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public interface DialogListener {
        void onDateSet(int selectionType, long startDate, long endDate);
    }
}
