/*
 * Lays out same-sized children side by side in a horizontal strip, pages between them with a
 * Scroller, and draws each visible child turned about the Y axis so a page turn looks like a
 * rotating cube. Positions are counted in data indexes. mDataIndex is the page centred on screen,
 * the middle child sits at mDataIndex * width, and setViewId gives each child an id equal to the
 * data index of its slot. snapToScreen starts a scroll to a data index. computeScroll advances
 * that scroll and, on its last frame, moves one child from one end of the strip to the other,
 * updates mDataIndex and notifies the FlipOverListener, so the same children keep serving new
 * pages. onInterceptTouchEvent takes over mostly horizontal drags unless closeInterrupt was
 * called, and lookups by String tag let callers jump to a named page.
 */
package com.belvenor.lbs.control;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class MyMapGroup extends ViewGroup {
	// 这里的滑屏是整个ViewGroup的滑屏，即是对挂载其中的子View的滑屏

	private static final int SNAP_VELOCITY = 600;

    private static final String tag = "MyMapGroup";
    //无效的screen
	private static final int INVALID_SCREEN = -1;
	// 当前可见的屏幕
	private int mCurrentScreen;
	//默认屏幕数
	private int mDefaultScreen = 1;
	// 针对ViewGroup进行滚动的Scroller
	private Scroller mScroller;
	// 当View被触摸时的移动速度
	private VelocityTracker mVelocityTracker;

	private static final int TOUCH_STATE_REST = 0;
		//TOUCH的状态：休息状态
	private static final int TOUCH_STATE_SCROLLING = 1;
		//TOUCH的状态：滑动状态

	private int mTouchState = TOUCH_STATE_REST;

	private boolean mInterruptible=true;//是否可中断

	//用于TOUCH的坐标
	private float mLastMotionX;
	private float mLastMotionY;

	/**
	 * onLayout sets this to true at its end, and a child rotation sets it to false, so frames
	 * drawn between a rotation and the next layout use plain drawing.
	 */
	private boolean mSelfOsDrawSwitch;// 是否自定义绘制开关。true为逐个旋转绘制子View，false为使用ViewGroup默认的绘制

	/**
	 * Degrees a child turns for each full page width it lies away from the centred position.
	 */
	private float angle = 90;//用于屏幕选择时候旋转的角度大小

	private boolean canFlipper = false;// 是否允许翻页

	private int mTouchSlop;//触摸精度

	public static final String TAG_MAP_PAGE = "MAP_PAGE";
	public static final String TAG_LIST_PAGE = "LIST_PAGE";


	private Matrix mMatrix;//矩阵变换所需要的
	private Camera mCamera;//照相机

	// 保持当前图片的索引
	// 每调用一次snapToScreen这个变量就是传入的值
	private int mDataIndex = 100;

	// 保持下一张预备图片的索引
	private int mNextDataIndex = -1;
	// 完成拖动事件，即添加左或者右的视图时赋值为false
	private boolean isAddFinish = false;

	/**
	 * Only scrollToNext and scrollToPrev assign this, and they only set it to true; once set,
	 * computeScroll applies mNextScreen on every later finished snap.
	 */
	private boolean isChangeScreen = false;//该屏中的页数是否改变，即向左或者向右的滑动

	// 保持下一张预备图片的屏幕序号
	private int mNextScreen = INVALID_SCREEN;

	/**
	 * 是否允许向前滚动
	 */
	private boolean isFlipPre = true;

	/**
	 * 是否允许向后滚动
	 */
	private boolean isFlipNext = true;

	/**
	 * Left edge of child 0 as placed by onLayout, for example (100 - 1) * width with three
	 * children and mDataIndex 100; all rotation in drawScreen is measured from it.
	 */
	private int mLeftViewOffset;//最左侧视图的偏移，作为滚屏的基础

	/**
	 * Optional callback that computeScroll fires once per finished snap; it may stay null.
	 */
	private FlipOverListener fol;

	public MyMapGroup(final Context context) {
		super(context);
		init(context);
	}

	public MyMapGroup(final Context context, final AttributeSet attrs) {
		super(context, attrs, 0);
		init(context);
	}

	public MyMapGroup(final Context context, final AttributeSet attrs,
                      final int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * All three constructors call this; the touch slop is the platform's scaled distance a finger
	 * must travel before a move counts as a drag.
	 */
	private void init(final Context context) {
		// 用默认配置初始化Scroller
		mScroller = new Scroller(context);
		// 设置当前显示的默认屏幕
		mCurrentScreen = mDefaultScreen;

		mCamera = new Camera();
		mMatrix = new Matrix();

		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	/**
	 * Each add and remove override here runs setViewId after the change, so child ids keep
	 * matching slot positions around mDataIndex.
	 */
	@Override
	public void addView(final View child, final int index) {
		super.addView(child, index);

		// 设置viewflipper中view的id
		setViewId();
	}

	@Override
	public void addView(final View child) {
		super.addView(child);
		// 设置viewflipper中view的id
		setViewId();
	}

	@Override
	public void removeView(final View view) {
		super.removeView(view);
		setViewId();
	}

	@Override
	public void removeViewAt(final int index) {
		super.removeViewAt(index);

		// 设置viewflipper中view的id
		setViewId();
	}

	/**
	 * Places child i at (mDataIndex + i - childCount / 2) * width, so three children with
	 * mDataIndex 100 span 99w to 102w and the middle child sits exactly under scrollX = 100w. Gone
	 * children are skipped, and mLeftViewOffset changes only when child 0 is laid out.
	 */
	@Override
	protected void onLayout(final boolean changed, final int l, final int t,
			final int r, final int b) {
		final int childCount = getChildCount();
		int childWidth = 0;
		View childView;
		for (int i = 0; i < childCount; ++i) {
			
			childView = getChildAt(i);
			if (childView.getVisibility() != View.GONE) {
				//保证每一个View设置成可见
				childView.setVisibility(View.VISIBLE);
				childWidth = childView.getMeasuredWidth();

				final int middle = childCount / 2;//子组件的中心索引
				int start = (mDataIndex + i - middle) * childWidth;//子View的左边界
				
				if (i == 0)
				{
					mLeftViewOffset = start;
				}
				childView.layout(start, 0, start + childWidth,
						childView.getMeasuredHeight());
			}
		}
		
		//滚动到mDataIndex对应的位置，使其居中显示
		this.scrollTo(
				mDataIndex * getWidth(),
				0
				);
				
		this.invalidate();
		
		// Positions match the ids again, so the rotated drawing can resume after a child rotation.
		mSelfOsDrawSwitch = true;

	}

	/**
	 * Both dimensions must be exact, and every child is measured with the group's own specs, so
	 * each page is as large as the group; the paging maths treats a child's width and getWidth()
	 * as the same value.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		// 运行父类的onMeasure方法
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		MeasureSpec.getSize(widthMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		if (widthMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"ScrollLayout only canmCurScreen run at EXACTLY mode!");
		}

		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"ScrollLayout only can run at EXACTLY mode!");
		}

		// 按屏分页之后，每一个View的大小都应等同于父ViewGroup的大小
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void dispatchDraw(final Canvas canvas) {
		final long drawingTime = getDrawingTime();
		final int cout = getChildCount();
		if (mSelfOsDrawSwitch) {
			for (int index = 0; index < cout; ++index) {
				// 根据索引进行绘制，详细方法在下面
				drawScreen(canvas, index, drawingTime);
			}
		} else {
			super.dispatchDraw(canvas);
		}
	}

	//按当前滚动位置把子View绕Y轴旋转后绘制
	public void drawScreen(final Canvas canvas, final int screen,
			final long drawingTime) {
		final int width = getWidth();

		// Left edge of this child in scroll coordinates, for example 99w + 2 * w = 101w for index
		// 2.
		final int scrollWidth = getScrollWidth(screen, width);
		final int scrollX = getScrollX();

		// The child is drawn only when its left edge lies between scrollX - width and scrollX +
		// width.
		if (scrollWidth > scrollX + width || scrollWidth + width < scrollX) { //视图不在可见范围内
			return;
		}

		// 根据传进来的索引获取对应的View
		final View child = getChildAt(screen);

		final int faceIndex = screen;

		// Rotation of the whole strip, at angle degrees per page scrolled past child 0. With
		// mLeftViewOffset 99w and scrollX 100.5w this is 1.5 * 90 = 135, so child 1 faces 45
		// degrees and child 2 faces -45.
		final float currentDegree = getOffsetScrollX()
				* (angle / getMeasuredWidth());

		final float faceDegree = currentDegree - faceIndex * angle;

		// 如果是在相机背后或者侧面，就不进行绘制
		if (faceDegree > 90 || faceDegree < -90) {
			return;
		}

		// The pivot is the edge shared with the centred page: a child partly off to the left turns
		// about its right edge, and any other child turns about its left edge.
		final float centerX = scrollWidth < scrollX ? scrollWidth + width
				: scrollWidth;

		final float centerY = getHeight() / 2;
		final Camera camera = mCamera;
		final Matrix matrix = mMatrix;

		// Saving and restoring the canvas keeps this child's transform from reaching the next
		// child.
		canvas.save();

		// The camera is restored right after the matrix is taken, so each child starts from an
		// unrotated camera.
		camera.save();

		camera.rotateY(-faceDegree);

		camera.getMatrix(matrix);

		camera.restore();

		// Moving the pivot to the origin before the camera matrix and back after it makes the turn
		// happen about (centerX, centerY).
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
		
		canvas.concat(matrix);

		// 进行绘制
		drawChild(canvas, child, drawingTime);

		canvas.restore();
	}

	//相对最左侧视图的滚动偏移
	private int getOffsetScrollX() {
		return getScrollX() - mLeftViewOffset;
	}

	//第index个视图的左边界
	private int getScrollWidth(final int index, final int width) {
		return mLeftViewOffset + index * width;
	}

	/**
	 * 据当前的滚动值计算出正在显示的是哪一个屏幕，并且将其滚动到该场景中。
	 */
	public void snapToDestination() {

		final int screenWidth = getWidth();
		// Rounds to the nearest page as a data index: scrollX 100.6w gives (100.6w + 0.5w) / w =
		// 101.
		final int destScreen = (getScrollX() + (screenWidth / 2))
				/ screenWidth;

		snapToScreen(destScreen);

	}

	/**
	 * 滚动到tag对应的页面
	 * @param tag
	 */
	public void snapToTagPage(final String tag)
	{
		// Every child needs a String tag, since the tag is cast and equals is called on it. v is
		// reset to null after each miss, so it is non-null after the loop only on a match, and the
		// snap target is that child's id, which is its data index.
		View v = this.getChildAt(0);
		for (int i = 0; i < this.getChildCount(); i++) {
			v = this.getChildAt(i);
			final String name = (String)v.getTag();
			if (name.equals(tag)) {
				break;
			}
			v = null;
		}

		if (v != null) {
			snapToScreen(v.getId());
		}
	}

	/**
	 * 通过索引滚动到下一个相对应的View中。
	 *
	 * @param whichScreen
	 *            目标数据索引
	 */
	public void snapToScreen(final int whichScreen) {

		//如果Scroller没有滚动完，则不处理
		if (mScroller.isFinished()) {

			// Calls that arrive while a scroll is running are ignored. This flag arms
			// computeScroll to rotate the children when the scroll ends, and whichScreen is a data
			// index, not a child index.
			isAddFinish = true;

			// 将值赋入下一图片索引
			mNextDataIndex = whichScreen;

			boolean changingScreens = whichScreen != mDataIndex;

			final View focusedChild = getFocusedChild();
			if (focusedChild != null && changingScreens) {

				focusedChild.clearFocus();
			}

			//记录原来的X滚屏
			final int cx = getScrollX();
			final int newX = whichScreen * getWidth();
			if (cx != newX)
			{
				// The scroll lasts two milliseconds per pixel, so a 1080-pixel page takes 2160 ms.
				final int delta = newX - cx;

				// 利用Scroller来实现图片的滚动
				mScroller.startScroll(cx, 0, delta, 0, Math.abs(delta) * 2);

				// Marks that a page turn has started; callers read it through canCallFlipperOver.
				setCanFlipperOver(true);
				invalidate();
			}
		}
	}


	private void snapToScreen(final int whichScreen, final int screenWidth) {

		final View focusedChild = getFocusedChild();
		if (focusedChild != null && whichScreen != mDataIndex) {
			focusedChild.clearFocus();
		}
		final int newX = whichScreen * screenWidth;
		final int delta = newX - getScrollX();
		mScroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();
	}

	public int getCurScreen()
	{
		//获取当前的视图的index
		return getCurrentScreen();

	}

	//Scroller负责计算MyMapGroup滚动的位移，滚动结束时调整左右视图
	@Override
	public void computeScroll() {

		// computeScrollOffset returns false once the scroll has finished, so this block runs only
		// while a scroll is active.
		if (mScroller.computeScrollOffset()) {

			// On the last frame of a snap, a child moves from one end to the other. Example: with
			// ids 99, 100, 101 and a snap from 100 to 101, scrollToNext moves child 0 to the end
			// and the ids become 100, 101, 102 around the new mDataIndex.
			if (isAddFinish && mScroller.getCurrX() == mScroller.getFinalX()) {

				if (mNextDataIndex > mDataIndex) {
					// 如果下一页索引大于当前索引(向右滚动)
					scrollToNext(mNextDataIndex);

				} else if (mNextDataIndex < mDataIndex) {
					// 如果下一页索引小于当前索引(向左滚动)
					scrollToPrev(mNextDataIndex);

				}

				// 显示下一个屏幕
				if (isChangeScreen && mNextScreen != INVALID_SCREEN) {

					// Clamped to a valid child index.
					mCurrentScreen = Math.max(0,
							Math.min(mNextScreen, getChildCount() - 1));
					mNextScreen = INVALID_SCREEN;
				}

				// 完成左或者右视图的添加
				isAddFinish = false;
				
				// The listener fires after the rotation and the index update, so it sees the new
				// mDataIndex.
				onFlipOver();
			}

			// 滚动视图
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			//刷新视图
			postInvalidate();
		}
	}

	/**
	 * 使当前View滚动到上一个View
	 */
	private void scrollToPrev(final int dataIdx) {

		if (false == isFlipNext) {
			isFlipNext = true;
		}

		isChangeScreen = true;

		// Child index holding the target page, looked up before the children are reordered.
		mNextScreen = getNextScreen(dataIdx);

		// Taken from the child whose id still equals the old mDataIndex.
		mCurrentScreen = getCurrentScreen();

		// 更新当前的屏幕数据索引
		mDataIndex = dataIdx;
		// 如果需要向前翻页，把最后一个视图移到最前
		if (isFlipPre) {
			// Moves the last child to the front. mDataIndex is already updated, so the id
			// renumbering done by the remove and add overrides uses the new centre.
			final int childCount = getChildCount() - 1;
			final View lastView = getChildAt(childCount);
			removeViewAt(childCount);
			addView(lastView, 0);
			setViewId();

			// The re-add requests a layout, and until that layout runs the children sit at
			// positions that no longer match their ids, so plain drawing is used.
			mSelfOsDrawSwitch = false;
		}

	}

	/**
	 * 使当前View滚动到下一个View
	 */
	private void scrollToNext(final int dataIdx) {
		if (false == isFlipPre) {
			isFlipPre = true;
		}

		isChangeScreen = true;

		mNextScreen = getNextScreen(dataIdx);

		mCurrentScreen =  getCurrentScreen();

		// 更新当前的屏幕数据索引
		mDataIndex = dataIdx;

		// 如果需要向后翻页，把第一个视图移到末尾
		if (isFlipNext) {
			// Mirror of scrollToPrev: the first child moves to the end, so a page lies beyond the
			// new centre for the next forward turn.
			final int childCount = getChildCount() - 1;
			final View firstView = getChildAt(0);//先取头部0
			removeViewAt(0);//移除0号位置上的
			addView(firstView, childCount);//在末尾增加被移除的

            setViewId();

			mSelfOsDrawSwitch = false;
		}
	}

	/**
	 * 根据索引取得屏幕序号
	 * @param index
	 * @return
	 */
	private int getNextScreen(final int index) {
		// Keeps the previous mNextScreen when no child has the requested id.
		int screen = mNextScreen;

		for (int idx = 0; idx < getChildCount(); idx ++) {
			if (getChildAt(idx).getId() == index) {
				screen = idx;
				break;
			}
		}

		return screen;
	}


	private void setViewId() {

		// Ids run upward from mDataIndex - childCount / 2, so the middle child's id equals
		// mDataIndex; four children with mDataIndex 100 get ids 98 to 101.
		final int middle = getChildCount() / 2;
		int idx = mDataIndex - middle;

		for (int i = 0; i < getChildCount(); ++i) {
			getChildAt(i).setId(i + idx);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Intercepted drags get only the default ViewGroup handling, and no paging starts here.
		return super.onTouchEvent(event);
	}

	//是否需要自己拦截touch事件，true则由ViewGroup处理，false则交由子视图处理
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		// Scroller未滚动完时拦截所有事件
		boolean rv = true;

		// While the Scroller is still moving, rv stays true, so children receive no events during
		// the animation.
		if (mScroller.isFinished()) {
			// After closeInterrupt, an idle group passes every event on to its children.
			if (getInterruptState())
			{
				/*
				 * Shortcut the most recurring case: 
				 * the user is in the dragging state and he is moving
				 * his finger. 
				 * We want to intercept this motion
				 */
				final int action = ev.getAction();
	
				if ((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST)) {
					rv = true;
				}  else
				{
					/*
					 * Check whether the user has moved the finger enough to warrant
					 * the starting of a drag. He may have just tap on the screen 
					 * to click a button.
					 */
					final float x = ev.getX();
					final float y = ev.getY();
		
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						/*
						 * Locally record the touch position,
						 * i.e. the position where the user touches the screen
						 */
						mLastMotionX = x; 
						mLastMotionY = y;
		
		                /* 根据Scroller当前是否已经结束而决定如果不是默认
		            	 * 状态的话，TOUCH状态即为滑动状态
		                 */
						mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
						break;
						
					case MotionEvent.ACTION_MOVE:
		                /*
		                 * Locally track how much touch slop the user has dragged
		                 * his finger
		                 */
						final int xDiff = (int) Math.abs(mLastMotionX - x);
						// mLastMotionX is set only on ACTION_DOWN, so the slop is measured from
						// the touch-down point, not from the previous move.
						if (xDiff > mTouchSlop) {
							if (satisfyMoveCondition(x,y))//水平方向的移动占主导时才开始滑屏
							{
								mTouchState = TOUCH_STATE_SCROLLING;
							}
		
		                }
						
						break;
					case MotionEvent.ACTION_UP:
						/* Release the drag */
		                    mTouchState = TOUCH_STATE_REST;
						break;
					case MotionEvent.ACTION_CANCEL:
						mTouchState = TOUCH_STATE_REST;
						break;
		
					default:
						break;
					}
					
					/*
					 * The only time we want to intercept motion events is if we are in the
					 * drag mode.
					 */
					rv = mTouchState != TOUCH_STATE_REST;
				}
			} else {
				rv = false;
			}
		}

		return rv;
	}


    /*
	 * 设置是否可以滚动
	 */
	public void openInterrupt()
	{
		mInterruptible = true;
	}

	/*
	 * 设置是否可以滚动
	 */
	public void closeInterrupt()
	{
		mInterruptible = false;
	}

	/*
	 * 获取是否可以滚动
	 */
	public boolean getInterruptState()
	{
		return mInterruptible;
	}

	//得到当前屏幕的View
	public View getCurrentView(){
		// Returns the child whose id equals mDataIndex, or the child at the stored mCurrentScreen
		// when no id matches.
		int currentScreen = getCurScreen();
		return getChildAt(currentScreen);
	}

	/**
	 * 滑屏完成后执行该方法
	 */
	private void onFlipOver(){
		if (fol != null) {
			fol.flipOver();
		}
	}

	/**
	 * 设置滑屏完成的监听
	 */
	public void setOnFlipOverListener(FlipOverListener f){
		this.fol = f;
	}
	
	private boolean satisfyMoveCondition(float curMovX, float curMovY)
	{
		boolean result = false;

		// 移动方向与水平方向的夹角小于45度
		float fRate = (mLastMotionY - curMovY) / (mLastMotionX - curMovX);
		// tan(PI/4) is 1, so a move counts when vertical travel is smaller than horizontal travel:
		// dx 20 and dy 10 give 0.5 and pass. The caller gets here only after xDiff exceeds the
		// slop, so the divisor is at least one pixel.
		if (Math.abs(fRate) < Math.tan(Math.PI/4))
		{
			result = true;
		}

		return result;
		
	}

	public void setCanFlipperOver(boolean flag){
		canFlipper = flag;
	}

	public boolean canCallFlipperOver(){
		return canFlipper;
	}
	
    public void d3SetChildrenDrawingCacheEnabled(boolean enabled) {
        setChildrenDrawingCacheEnabled(enabled);
        setChildrenDrawnWithCacheEnabled(enabled);
    }
    
	public View getViewbyName(String viewName) {
		View v = null;
		for (int i = 0; i < this.getChildCount(); i++) {
			v = this.getChildAt(i);
			// Every child needs a String tag; returns null when no tag matches.
			String name = (String) v.getTag();
			if (name.equals(viewName)) {
				return v;
			}
		}
		return null;
	}

	/**
	 * 得到当前活动的屏幕
	 */
	private int getCurrentScreen()
	{
		// Falls back to the stored mCurrentScreen when no child's id equals mDataIndex.
		int screenIndex = mCurrentScreen;//当前活动的视图
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getId() == mDataIndex) {
				screenIndex = i;
				break;
			}
		}
		return screenIndex;
	}

	public void setToScreenByIndex(int objIndex){

		// Jumps without animation by rotating children until the requested child sits in the
		// middle slot. With children A, B, C and B current, index 2 moves one child from front to
		// back, giving B, C, A, and after renumbering C carries mDataIndex as its id.
		int currentIndex = getCurrentScreen();
		int offset = objIndex - currentIndex;
		boolean towardRightSide = offset>0;
		if(towardRightSide)
		{
			for (int i = 0; i < Math.abs(offset); i++) {
				View v = this.getChildAt(0);
				this.removeViewAt(0);
				this.addView(v);
			}
		}else {
			for (int i = 0; i < Math.abs(offset); i++) {
				int childCount = getChildCount();
				View v = this.getChildAt(childCount - 1);
				this.removeViewAt(childCount - 1);
				this.addView(v, 0);
			}
		}
		// Renumbers once more so the child now in the middle slot carries mDataIndex.
		setViewId();
	}

	public int getViewIndex(String viewTag){
		for (int i = 0; i < this.getChildCount(); i++) {
			View v = this.getChildAt(i);
			final String name = (String)v.getTag();
			if (name.equals(viewTag)) {
				return i;
			}
		}
		// Returns -1 when no tag matches, and setToScreenByName passes that value straight to
		// setToScreenByIndex.
		return -1;
	}

	public void setToScreenByName(String viewTag){
		int objIndex = getViewIndex(viewTag);
		setToScreenByIndex(objIndex);
	}
}
