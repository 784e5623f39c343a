/*
 * Wires AllActivitiesFragment's RecyclerView and four buttons from a ButterKnife source, and sends
 * taps on the clear-filter, similar, compare and cancel buttons to the fragment's matching
 * methods. bind must run before these fields are used. unbind clears them so the fragment holds no
 * view references after its views are gone.
 */
package sk.fenlevel.gcviewer.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import sk.fenlevel.gcviewer.R;

public class AllActivitiesFragment$$ViewBinder<T extends AllActivitiesFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        // findRequiredView fails with the description string when the id is absent, and castView
        // checks the type, so a layout lacking any of these views fails here instead of later.
        View view = (View) finder.findRequiredView(source, R.id.activities_rv, "field 'activities_rv'");
        target.activities_rv = (RecyclerView) finder.castView(view, R.id.activities_rv, "field 'activities_rv'");
        view = (View) finder.findRequiredView(source, R.id.clearFilter_btn, "field 'clearFilter_ib' and method 'clearFilter'");
        target.clearFilter_ib = (ImageButton) finder.castView(view, R.id.clearFilter_btn, "field 'clearFilter_ib'");
        // DebouncingOnClickListener ignores further clicks until the current one has been
        // dispatched, so a double tap does not call clearFilter twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clearFilter();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.similar_btn, "field 'similar_btn' and method 'selectSimilar'");
        target.similar_btn = (Button) finder.castView(view, R.id.similar_btn, "field 'similar_btn'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.selectSimilar();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.compare_btn, "field 'compare_btn' and method 'compareSelected'");
        target.compare_btn = (Button) finder.castView(view, R.id.compare_btn, "field 'compare_btn'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.compareSelected();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.cancel_btn, "field 'cancel_btn' and method 'onCancelSelection'");
        target.cancel_btn = (ImageButton) finder.castView(view, R.id.cancel_btn, "field 'cancel_btn'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onCancelSelection();
            }
        });
    }

    /**
     * Only the fields are cleared; the click listeners stay on the views themselves.
     */
    public void unbind(T target) {
        target.activities_rv = null;
        target.clearFilter_ib = null;
        target.similar_btn = null;
        target.compare_btn = null;
        target.cancel_btn = null;
    }
}
