/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (not served by any registry).
 * Own code written from its callers, not the original library: the activity's window content lies
 * above a menu view; showMenu moves the content aside (leaving the behind offset visible) so the
 * menu shows, showContent brings it back. No animation.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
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

public class SlidingMenu extends FrameLayout {

	/** The menu lies on the left of the content. */
	public static final int LEFT = 0;
	/** A swipe may start only near the left edge of the content. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** A swipe may start anywhere on the content. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** attachToActivity slides the whole window content (action bar included). */
	public static final int SLIDING_WINDOW = 0;

	private final Activity activity;
	private final FrameLayout behind;
	private View content;
	private Drawable shadow;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int shadowWidth;
	private int behindOffset;
	private float fadeDegree;
	private boolean menuShowing;
	private final Paint fadePaint = new Paint();
	private final int touchSlop;
	private final int marginWidth;
	private float downX, downY;
	private boolean swipeAllowed;

	public SlidingMenu(Activity activity) {
		super(activity);
		this.activity = activity;
		behind = new FrameLayout(activity);
		behind.setVisibility(View.INVISIBLE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
		marginWidth = (int) (48 * getResources().getDisplayMetrics().density);
	}

	/** Only LEFT exists: the menu is laid out on the left. */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	public void setShadowWidthRes(int dimenId) {
		shadowWidth = getResources().getDimensionPixelSize(dimenId);
		invalidate();
	}

	public void setShadowDrawable(int drawableId) {
		shadow = getResources().getDrawable(drawableId);
		invalidate();
	}

	/** The part of the content that stays visible while the menu shows; the menu takes the rest. */
	public void setBehindOffsetRes(int dimenId) {
		behindOffset = getResources().getDimensionPixelSize(dimenId);
		behind.setPadding(0, 0, behindOffset, 0);
		applyState();
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
		invalidate();
	}

	/** Moves the window decor's content into this view (above the menu) and puts this view into the decor. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View decorChild = decor.getChildAt(0);
		decor.removeView(decorChild);
		content = decorChild;
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		decor.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		applyState();
	}

	/**
	 * Inflates the menu layout with a copy of the activity's inflater that has the activity as its
	 * factory, so that the fragment tags in it are the activity's (support) fragments.
	 */
	public void setMenu(int layoutId) {
		LayoutInflater inflater = LayoutInflater.from(activity).cloneInContext(activity);
		inflater.setFactory(activity);
		behind.removeAllViews();
		behind.addView(inflater.inflate(layoutId, behind, false));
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

	public void showMenu() {
		menuShowing = true;
		applyState();
	}

	public void showContent() {
		menuShowing = false;
		applyState();
	}

	private void applyState() {
		behind.setVisibility(menuShowing ? View.VISIBLE : View.INVISIBLE);
		if (content != null) {
			content.setTranslationX(menuShowing ? Math.max(0, getWidth() - behindOffset) : 0);
		}
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		applyState();
	}

	/** How far the menu is open: 0 closed, 1 fully shown. */
	private float openFraction() {
		int full = getWidth() - behindOffset;
		if (content == null || full <= 0) {
			return menuShowing ? 1f : 0f;
		}
		return Math.min(1f, content.getTranslationX() / full);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		if (child == behind) {
			// dim the menu while it is partly hidden
			int alpha = (int) (255 * fadeDegree * (1f - openFraction()));
			if (alpha > 0) {
				fadePaint.setColor(Color.argb(alpha, 0, 0, 0));
				canvas.drawRect(0, 0, getWidth(), getHeight(), fadePaint);
			}
		}
		return more;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (menuShowing && shadow != null && content != null) {
			int edge = (int) (content.getLeft() + content.getTranslationX());
			shadow.setBounds(edge - shadowWidth, 0, edge, getHeight());
			shadow.draw(canvas);
		}
	}

	/** A sideways swipe opens or closes the menu; a tap on the visible content strip closes it. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (content == null) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			swipeAllowed = menuShowing || touchModeAbove == TOUCHMODE_FULLSCREEN || downX < marginWidth;
			return menuShowing && downX >= content.getTranslationX();
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if (swipeAllowed && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				return (dx > 0) != menuShowing;
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if (swipeAllowed && Math.abs(dx) > touchSlop) {
				if (dx > 0 && !menuShowing) {
					showMenu();
				} else if (dx < 0 && menuShowing) {
					showContent();
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (menuShowing && Math.abs(ev.getX() - downX) <= touchSlop && downX >= content.getTranslationX()) {
				showContent();
			}
			return true;
		default:
			return true;
		}
	}
}
