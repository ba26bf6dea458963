// Stand-in for the Baidu map SDK's MapView: a plain map (no tiles) that draws its overlays and places children at their points.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	// smallest span shown, so that a span of 0 (everyone at one place) still projects
	private static final int MIN_SPAN = 2000;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** There are no zoom buttons on the plain map. */
	public void setBuiltInZoomControls(boolean on) {
	}

	/** The plain map does not animate zooming, so overlays are always drawn. */
	public void setDrawOverlayWhenZooming(boolean on) {
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	/** Pixel of a point: the centre is the middle of the view and the span fits in it. */
	public Point toPixels(GeoPoint p) {
		double scale = Math.min(getWidth() / (double) Math.max(mController.lonSpan, MIN_SPAN),
				getHeight() / (double) Math.max(mController.latSpan, MIN_SPAN));
		return new Point(getWidth() / 2 + (int) ((p.lon - mController.center.lon) * scale),
				getHeight() / 2 - (int) ((p.lat - mController.center.lat) * scale));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			GeoPoint point = ((LayoutParams) child.getLayoutParams()).point;
			// a child without a point sits at the centre
			Point p = toPixels(point == null ? mController.center : point);
			int w = child.getMeasuredWidth();
			child.layout(p.x - w / 2, p.y - child.getMeasuredHeight(), p.x - w / 2 + w, p.y);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (int i = mOverlays.size() - 1; i >= 0; i--) {
				if (mOverlays.get(i).onTap((int) event.getX(), (int) event.getY(), this)) {
					break;
				}
			}
		}
		return isClickable();
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		/** The child's bottom centre is at its point (the one alignment there is). */
		public static final int BOTTOM_CENTER = 81;

		final GeoPoint point;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
		}
	}
}
