/*
 * Builds and places a help bubble. prepare wraps contentView in a rounded, padded FrameLayout
 * inside a focusable PopupWindow. show then measures that frame unconstrained, computes a screen
 * position on one side of the anchor and shows the window over the activity's decor view.
 * measureContent and show rely on prepare having run with a content view, and show does nothing
 * unless the context is an Activity.
 */
package net.dornedor;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

//=============================================================================
/**
 * A help bubble beside an anchor view. Callers set contentView, anchorRect (in the anchor's own
 * coordinates) and anchorLocation (the anchor on screen), then prepare(), measureContent(),
 * updatePosition() and show(); direction says on which side of the anchor it opens.
 */
public class BubblePopup {
//-----------------------------------------------------------------------------

	public enum Direction { LEFT, TOP, RIGHT, BOTTOM }

	public final Context context;
	public View contentView;
	public Rect anchorRect;
	/**
	 * The anchor's screen position, added to anchorRect to turn it into screen coordinates; it
	 * stays (0,0) unless the caller fills it in.
	 */
	public final int[] anchorLocation = new int[2];
	/**
	 * The bubble around contentView, made by prepare().
	 */
	public FrameLayout rootView;
	public Direction direction;
	/**
	 * Tried in order when direction is not set.
	 */
	public Direction[] directions;
	public PopupWindow window;
	public int x;
	public int y;

	//-------------------------------
	public BubblePopup(
		Context context
	) {
		this.context = context;
	}



	//-------------------------------
	public void prepare() {
		//-------------------------------

		if(contentView == null)
			return;

		// Rounded box in the theme's background colour, so the caller's text stays readable.
		final TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
		final GradientDrawable background = new GradientDrawable();
		background.setColor(array.getColor(0, Color.WHITE));
		array.recycle();
		background.setCornerRadius(NetworkUtils.dipToPixels(context, 8));
		background.setStroke((int) NetworkUtils.dipToPixels(context, 1), Color.parseColor("#B3B3B3"));

		rootView = new FrameLayout(context);
		rootView.setBackground(background);
		final int padding = (int) NetworkUtils.dipToPixels(context, 8);
		rootView.setPadding(padding, padding, padding, padding);
		rootView.addView(contentView);

		// The last argument makes the window focusable, so it takes input while it is shown.
		window = new PopupWindow(rootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A touch outside closes it.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);

	}



	//-------------------------------
	public void measureContent() {
		// UNSPECIFIED lets the frame report its natural size, which updatePosition then reads
		// through getMeasuredWidth and getMeasuredHeight.
		rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
	}



	//-------------------------------
	public void updatePosition() {
		//-------------------------------

		final Rect anchor = new Rect(anchorRect);
		// Moves the anchor into screen coordinates. For example, rect (10,20)-(60,40) with
		// location (100,300) becomes (110,320)-(160,340).
		anchor.offset(anchorLocation[0], anchorLocation[1]);
		final int width  = rootView.getMeasuredWidth();
		final int height = rootView.getMeasuredHeight();

		// An explicit direction wins. Otherwise only the first entry of directions is used, with
		// BOTTOM as the fallback.
		Direction side = direction;
		if((side == null) && (directions != null) && (directions.length > 0))
			side = directions[0];
		if(side == null)
			side = Direction.BOTTOM;

		switch(side) {
		case LEFT:
			// With anchor (110,320)-(160,340) and a 200x100 bubble, LEFT gives x = 110 - 200 = -90
			// and y = 330 - 50 = 280.
			x = anchor.left - width;
			y = anchor.centerY() - height / 2;
			break;
		case RIGHT:
			x = anchor.right;
			y = anchor.centerY() - height / 2;
			break;
		case TOP:
			x = anchor.centerX() - width / 2;
			y = anchor.top - height;
			break;
		default:
			x = anchor.centerX() - width / 2;
			y = anchor.bottom;
			break;
		}

		// Keeps only the top-left corner on screen; for example, x = -90 becomes 0. The right and
		// bottom edges are not limited.
		x = Math.max(0, x);
		y = Math.max(0, y);

	}



	//-------------------------------
	public void show() {
		//-------------------------------

		if((rootView == null) || !(context instanceof Activity))
			return;

		// Measures and places the bubble on every call, so a new anchor or content size set
		// between shows is used.
		measureContent();
		updatePosition();
		window.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.NO_GRAVITY, x, y);

	}



	//-------------------------------
	public void dismiss() {
		// window stays null until prepare has built it.
		if(window != null)
			window.dismiss();
	}

}
