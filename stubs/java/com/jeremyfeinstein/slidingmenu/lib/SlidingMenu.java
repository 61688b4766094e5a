// Stand-in for the SlidingMenu library (not served here): a menu pane behind the content, which
// slides right to show it, by toggle or by a drag from the left margin.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Only a left-hand menu exists, opened by a drag from the margin or on the open content; the
 * library's setMode also offers a right or two-sided menu, and it has touch modes this stub lacks.
 */
public class SlidingMenu extends FrameLayout {
    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout behind;
    private final FrameLayout above;
    private Drawable shadow;
    private int shadowWidth;
    private float fadeDegree;
    private int marginThreshold;
    private boolean menuShowing;
    private ValueAnimator animator;
    private final Paint fadePaint = new Paint();
    private final int touchSlop;
    private float downX, downY, startOffset;
    private boolean tracking, dragging;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        behind.setVisibility(INVISIBLE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        marginThreshold = (int) (48 * getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    /** Moves the activity's content into this view, the menu pane behind it. */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (getParent() != null) {
            throw new IllegalStateException("This SlidingMenu appears to already be attached");
        }
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = parent.getChildAt(0);
        parent.removeView(content);
        parent.addView(this);
        above.addView(content);
        // The menu must not show through a transparent content view.
        if (content.getBackground() == null) {
            TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
            content.setBackgroundResource(a.getResourceId(0, 0));
            a.recycle();
        }
    }

    public void setMenu(int layoutRes) {
        behind.removeAllViews();
        behind.addView(LayoutInflater.from(getContext()).inflate(layoutRes, behind, false),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId);
        invalidate();
    }

    public void setBehindWidthRes(int resId) {
        setBehindWidth(getResources().getDimensionPixelSize(resId));
    }

    public void setBehindWidth(int width) {
        behind.getLayoutParams().width = width;
        behind.requestLayout();
    }

    public void setFadeDegree(float degree) {
        if (degree < 0 || degree > 1) {
            throw new IllegalStateException("The BehindFadeDegree must be between 0.0f and 1.0f");
        }
        fadeDegree = degree;
    }

    public void setTouchmodeMarginThreshold(int touchmodeMarginThreshold) {
        marginThreshold = touchmodeMarginThreshold;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    private void showMenu() {
        menuShowing = true;
        slideTo(menuOffset());
    }

    private void showContent() {
        menuShowing = false;
        slideTo(0);
    }

    private int menuOffset() {
        int width = behind.getLayoutParams().width;
        return width >= 0 ? width : getWidth();
    }

    /**
     * The slide always takes 250 ms, while the library's slide time depends on distance and speed.
     */
    private void slideTo(float offset) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(above.getTranslationX(), offset).setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void setOffset(float offset) {
        above.setTranslationX(offset);
        behind.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Keeps an open menu fully open after a size or width change.
        if (menuShowing && (animator == null || !animator.isRunning())) {
            setOffset(menuOffset());
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);
        float offset = above.getTranslationX();
        if (child == behind && offset > 0 && menuOffset() > 0) {
            int alpha = (int) (fadeDegree * 255 * (1 - Math.min(1, offset / menuOffset())));
            if (alpha > 0) {
                fadePaint.setColor(Color.argb(alpha, 0, 0, 0));
                canvas.drawRect(0, 0, offset, getHeight(), fadePaint);
            }
        } else if (child == above && offset > 0 && shadow != null && shadowWidth > 0) {
            shadow.setBounds((int) offset - shadowWidth, 0, (int) offset, getHeight());
            shadow.draw(canvas);
        }
        return more;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = above.getTranslationX();
                dragging = false;
                // Open: any touch on the content; closed: a touch within the margin.
                tracking = menuShowing ? downX >= startOffset : downX <= marginThreshold;
                return menuShowing && tracking;
            case MotionEvent.ACTION_MOVE:
                return startDrag(ev);
        }
        return false;
    }

    private boolean startDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        if (tracking && !dragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
            dragging = true;
            if (animator != null) {
                animator.cancel();
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return tracking;
            case MotionEvent.ACTION_MOVE:
                if (startDrag(ev)) {
                    setOffset(Math.max(0, Math.min(menuOffset(), startOffset + ev.getX() - downX)));
                }
                return tracking;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only the position decides here: past half the menu width the menu opens,
                // otherwise it closes; the library also weighs fling speed.
                if (dragging) {
                    if (above.getTranslationX() > menuOffset() / 2f) {
                        showMenu();
                    } else {
                        showContent();
                    }
                } else if (menuShowing && tracking) {
                    showContent();
                }
                boolean handled = tracking;
                tracking = dragging = false;
                return handled;
        }
        return false;
    }
}
