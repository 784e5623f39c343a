/*
 * Builds a vertical stack of horizontal rows from a list of cell models, each row holding at most
 * columns equally weighted cells. setItems clears the old views and walks the models in order,
 * opening a new row when one fills up or a headline comes, and padding each finished row with
 * blank views so the widths line up. Cells are either plain LapTextViews or are inflated from a
 * layout holding a title and a text view, and their text sizes are multiplied by textScale.
 * Columns, margin and scale only affect the next setItems call.
 */
package sk.fenlevel.gcviewer.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import sk.fenlevel.gcviewer.R;
import sk.fenlevel.gcviewer.models.DetailGridModel;
import sk.fenlevel.gcviewer.utils.FormatUtils;

/**
 * Table of DetailGridModel cells laid out in rows of a given number of columns
 */
public class DynamicTableView extends LinearLayout {

	/**
	 * Cells per row; setItems pads short rows up to this count.
	 */
	private int columns = 2;
	/**
	 * Margin on each side of a cell in dp, turned into pixels in addCell.
	 */
	private int margin = 4;
	private double textScale = 1.0;

	public DynamicTableView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public DynamicTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	public void setMargin(int margin) {
		this.margin = margin;
	}

	public void setTextScale(double textScale) {
		this.textScale = textScale;
	}

	/**
	 * Fills the table
	 * @param items cells, headlines take a whole row
	 * @param cellLayout layout of one cell (title_tv and text_tv) or -1 for a plain cell
	 * @param metric metric units
	 */
	public void setItems(ArrayList<DetailGridModel> items, int cellLayout, boolean metric) {
		removeAllViews();
		LinearLayout row = null;
		int inRow = 0;
		for (int i = 0, size = items.size(); i < size; i++) {
			DetailGridModel m = items.get(i);
			// A headline, the first item or a full row closes the current row, padding it with
			// blanks, and opens a new one. With two columns and items A, B, C this gives rows [A,
			// B] and [C, blank].
			if (m.isHeadline || row == null || inRow == columns) {
				fillRow(row, inRow);
				row = newRow();
				inRow = 0;
			}
			// A headline without a value becomes a bold title alone in its row.
			if (m.isHeadline && m.value == null) {
				TextView tv = new TextView(getContext());
				tv.setTypeface(Typeface.DEFAULT_BOLD);
				if (m.title != 0) tv.setText(m.title);
				addCell(row, tv);
				// A null row makes the next item open a fresh one, and fillRow skips a null row,
				// so a headline row is never padded.
				row = null;
			} else {
				addCell(row, createCell(m, cellLayout, metric));
				inRow++;
				// A headline with a value also stays alone in its row and, as its only weighted
				// child, spans the full width.
				if (m.isHeadline) row = null;
			}
		}
		// Pads the last row if one is still open.
		fillRow(row, inRow);
	}

	private LinearLayout newRow() {
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(HORIZONTAL);
		addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return row;
	}

	private void fillRow(LinearLayout row, int inRow) {
		for (int i = inRow; row != null && i < columns; i++) addCell(row, new View(getContext()));
	}

	private void addCell(LinearLayout row, View cell) {
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, getResources().getDisplayMetrics());
		// Zero width with weight 1 shares the row equally among its cells, blanks included.
		LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		lp.setMargins(px, px, px, px);
		// Plain cells are scaled here; inflated cells are layouts whose text views createCell
		// scales itself.
		if (cell instanceof TextView) scale((TextView) cell);
		row.addView(cell, lp);
	}

	private View createCell(DetailGridModel m, int cellLayout, boolean metric) {
		String value = m.value != null ? m.value : FormatUtils.format(m.val, m.type, metric);
		// Positive differences get a leading plus sign.
		if (m.isDiff && m.val > 0) value = "+" + value;
		TextView valueTv;
		View cell;
		if (cellLayout == -1) {
			LapTextView ltv = new LapTextView(getContext());
			ltv.setGravity(Gravity.CENTER);
			// Only numeric cells that are not differences get the lap bar, drawn from value, min
			// and max.
			if (m.value == null && !m.isDiff) ltv.setLap(m.val, m.min, m.max, m.type);
			// A plain cell has no title view, so the title is put before the value as "Title:
			// value".
			if (m.title != 0) value = getContext().getString(m.title) + ": " + value;
			cell = valueTv = ltv;
		} else {
			cell = LayoutInflater.from(getContext()).inflate(cellLayout, this, false);
			TextView titleTv = (TextView) cell.findViewById(R.id.title_tv);
			if (m.title != 0) titleTv.setText(m.title);
			scale(titleTv);
			valueTv = (TextView) cell.findViewById(R.id.text_tv);
			scale(valueTv);
		}
		valueTv.setText(value);
		// Differences are green when their sign matches positiveGreen and red otherwise, so val -3
		// with positiveGreen false is green; a zero difference keeps the default colour.
		if (m.isDiff && m.val != 0) valueTv.setTextColor((m.val > 0) == m.positiveGreen ? 0xff00aa00 : 0xffdd0000);
		return cell;
	}

	private void scale(TextView tv) {
		// Multiplies the current size, so scaling one view twice compounds the factor.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (tv.getTextSize() * textScale));
	}
}
