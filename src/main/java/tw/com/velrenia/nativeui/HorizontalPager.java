package tw.com.velrenia.nativeui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children out side by side, each one page as wide as the pager, and moves between them
 * a page at a time. A horizontal drag moves the pages with the finger; on release a fling goes to
 * the next or previous page, and a slow release snaps to the page that shows most. A drag that
 * starts on a child (a menu button) is taken over once it moves sideways past the touch slop, so
 * the child gets a cancel and no click.
 */
public class HorizontalPager extends ViewGroup {

	/**
	 * onScroll is told every change of the horizontal scroll position, in pixels; once a snap has
	 * settled, onViewScrollFinished is told the page now shown, counted from 0.
	 */
	public interface OnScrollListener {
		void onScroll(int scrollX);
		void onViewScrollFinished(int currentPage);
	}

	private static final int SNAP_DURATION_PER_PAGE = 400;	// ms for a whole page
	private static final int INVALID_POINTER = -1;

	private final List<OnScrollListener> scrollListeners = new ArrayList<OnScrollListener>();
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private int minFlingVelocity;
	private int maxFlingVelocity;

	private int currentPage = 0;
	private boolean dragging = false;
	private boolean snapping = false;
	private int activePointerId = INVALID_POINTER;
	private float lastMotionX;
	private float downX;
	private float downY;

	public HorizontalPager(Context context) {
		super(context);
		init(context);
	}

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HorizontalPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		scroller = new Scroller(context, new DecelerateInterpolator());
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		minFlingVelocity = config.getScaledMinimumFlingVelocity() * 4;
		maxFlingVelocity = config.getScaledMaximumFlingVelocity();
	}

	public void addOnScrollListener(OnScrollListener listener) {
		if (listener != null && !scrollListeners.contains(listener))
			scrollListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
				? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		int maxChildHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);
			maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
		}
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
			height = maxChildHeight;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int pageWidth = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * pageWidth, 0, (i + 1) * pageWidth, height);
		}
		// Pages may have been removed, or the width changed (rotation): stay on a page that exists.
		int last = Math.max(0, getChildCount() - 1);
		if (currentPage > last)
			currentPage = last;
		if (scroller.isFinished() && !dragging)
			scrollTo(currentPage * pageWidth, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				activePointerId = ev.getPointerId(0);
				downX = lastMotionX = ev.getX();
				downY = ev.getY();
				// A touch during a snap catches the pages where they are.
				dragging = !scroller.isFinished();
				if (dragging) {
					scroller.abortAnimation();
					snapping = false;
				}
				break;
			case MotionEvent.ACTION_MOVE: {
				int index = ev.findPointerIndex(activePointerId);
				if (index < 0)
					break;
				float x = ev.getX(index);
				float dx = Math.abs(x - downX);
				float dy = Math.abs(ev.getY(index) - downY);
				if (dx > touchSlop && dx > dy) {
					dragging = true;
					lastMotionX = x;
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				activePointerId = INVALID_POINTER;
				break;
		}
		trackVelocity(ev);
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (!scroller.isFinished())
					scroller.abortAnimation();
				activePointerId = ev.getPointerId(0);
				downX = lastMotionX = ev.getX();
				downY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE: {
				int index = ev.findPointerIndex(activePointerId);
				if (index < 0)
					break;
				float x = ev.getX(index);
				if (!dragging && Math.abs(x - downX) > touchSlop)
					dragging = true;
				if (dragging) {
					int dx = (int) (lastMotionX - x);
					lastMotionX = x;
					int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
					int target = Math.max(0, Math.min(maxScroll, getScrollX() + dx));
					scrollTo(target, 0);
				}
				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				int index = ev.getActionIndex();
				if (ev.getPointerId(index) == activePointerId) {
					int other = (index == 0) ? 1 : 0;
					activePointerId = ev.getPointerId(other);
					lastMotionX = ev.getX(other);
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				int velocity = 0;
				if (velocityTracker != null) {
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					velocity = (int) velocityTracker.getXVelocity(activePointerId);
				}
				if (dragging) {
					if (velocity > minFlingVelocity && currentPage > 0) {
						snapToPage(currentPage - 1);
					} else if (velocity < -minFlingVelocity && currentPage < getChildCount() - 1) {
						snapToPage(currentPage + 1);
					} else {
						snapToPage(nearestPage());
					}
				} else if (getWidth() > 0 && getScrollX() != currentPage * getWidth()) {
					snapToPage(nearestPage());
				}
				endDrag();
				break;
			}
			case MotionEvent.ACTION_CANCEL:
				snapToPage(nearestPage());
				endDrag();
				break;
		}
		return true;
	}

	/**
	 * Moves to page (clamped to the pages there are) with an animation; listeners hear
	 * onViewScrollFinished when it settles.
	 */
	private void snapToPage(int page) {
		int last = Math.max(0, getChildCount() - 1);
		page = Math.max(0, Math.min(last, page));
		currentPage = page;
		int dx = page * getWidth() - getScrollX();
		int duration = (getWidth() > 0) ? Math.max(100, Math.abs(dx) * SNAP_DURATION_PER_PAGE / getWidth()) : 0;
		if (!scroller.isFinished())
			scroller.abortAnimation();
		snapping = true;
		scroller.startScroll(getScrollX(), 0, dx, 0, duration);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		} else if (snapping) {
			snapping = false;
			for (OnScrollListener listener : new ArrayList<OnScrollListener>(scrollListeners))
				listener.onViewScrollFinished(currentPage);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		for (OnScrollListener listener : new ArrayList<OnScrollListener>(scrollListeners))
			listener.onScroll(l);
	}

	private int nearestPage() {
		int width = getWidth();
		if (width <= 0)
			return currentPage;
		return (getScrollX() + width / 2) / width;
	}

	private void trackVelocity(MotionEvent ev) {
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		// A new gesture starts a new measurement; the same down may come through both handlers.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			velocityTracker.clear();
		velocityTracker.addMovement(ev);
	}

	private void endDrag() {
		dragging = false;
		activePointerId = INVALID_POINTER;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
}
