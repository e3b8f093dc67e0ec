package com.melrodor.sdk.popup.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager. Every child is a page of the layout's own size, child i lying at i times the
 * width, and the layout scrolls to show one of them. A horizontal drag moves the pages and a tap
 * still reaches the child.
 */
public class ScrollLayout extends ViewGroup {
    /** Fling speed in pixels per second above which a drag goes to the neighbouring page. */
    private static final int SNAP_VELOCITY = 600;
    private static final int SNAP_DURATION = 300;

    private final Scroller scroller;
    private final int touchSlop;
    private VelocityTracker velocityTracker;
    private int currentScreen;
    private float lastMotionX;
    private float lastMotionY;
    private boolean dragging;
    private OnViewChangeListener listener;

    public ScrollLayout(Context context) {
        super(context);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    public void setOnViewChangeListener(OnViewChangeListener listener) {
        this.listener = listener;
    }

    /** Jumps to the page without animation and without telling the listener. */
    public void setToScreen(int index) {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        currentScreen = clamp(index);
        scrollTo(currentScreen * getWidth(), 0);
    }

    /** Scrolls to the page with an animation and tells the listener if the page changed. */
    public void snapToScreen(int index) {
        index = clamp(index);
        int dx = index * getWidth() - getScrollX();
        if (dx != 0) {
            scroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
            invalidate();
        }
        if (index != currentScreen) {
            // Set first, so a listener that checks getCurrentScreen sees the new page.
            currentScreen = index;
            if (listener != null) {
                listener.onPageChanged(index);
            }
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, height);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the current page in view when the width changes.
        setToScreen(currentScreen);
    }

    /** Takes over the gesture once it is a horizontal drag longer than the touch slop. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastMotionX = ev.getX();
            lastMotionY = ev.getY();
            // A touch during the snap animation catches the page at once.
            dragging = !scroller.isFinished();
            break;
        case MotionEvent.ACTION_MOVE:
            if (!dragging) {
                float dx = Math.abs(ev.getX() - lastMotionX);
                float dy = Math.abs(ev.getY() - lastMotionY);
                if (dx > touchSlop && dx > dy) {
                    dragging = true;
                    lastMotionX = ev.getX();
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            dragging = false;
            break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            lastMotionX = ev.getX();
            break;
        case MotionEvent.ACTION_MOVE:
            int deltaX = (int) (lastMotionX - ev.getX());
            // Keeps the fraction that was not scrolled for the next move.
            lastMotionX -= deltaX;
            scrollBy(deltaX, 0);
            break;
        case MotionEvent.ACTION_UP:
            velocityTracker.computeCurrentVelocity(1000);
            float velocityX = velocityTracker.getXVelocity();
            if (velocityX > SNAP_VELOCITY && currentScreen > 0) {
                snapToScreen(currentScreen - 1);
            } else if (velocityX < -SNAP_VELOCITY && currentScreen < getChildCount() - 1) {
                snapToScreen(currentScreen + 1);
            } else {
                snapToDestination();
            }
            endDrag();
            break;
        case MotionEvent.ACTION_CANCEL:
            snapToDestination();
            endDrag();
            break;
        }
        return true;
    }

    /** Snaps to the page that covers most of the view. */
    private void snapToDestination() {
        int width = getWidth();
        if (width > 0) {
            snapToScreen((getScrollX() + width / 2) / width);
        }
    }

    private void endDrag() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private int clamp(int index) {
        return Math.max(0, Math.min(index, getChildCount() - 1));
    }
}
