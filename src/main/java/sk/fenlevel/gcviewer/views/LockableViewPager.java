/*
 * A ViewPager whose swiping between pages can be switched off at run time. While disabled it
 * neither intercepts nor consumes touches, so child views receive horizontal drags that would
 * otherwise turn the page.
 */
package sk.fenlevel.gcviewer.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LockableViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public LockableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		this.pagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onTouchEvent(event);
	}
}
