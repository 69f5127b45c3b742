/*
 * A card whose only direct child is a vertical LinearLayout: the clickable title TextView comes
 * first, then at most one inner view added later. The expanded flag decides the inner view's
 * visibility, and both setInnerView and setExpanded apply it, so they can be called in either
 * order with the same result. Title taps flip expanded only while expandable is true.
 */
package net.dornedor;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

//=============================================================================
/**
 * A card with a title row; tapping the title shows or hides the inner view when the card is
 * expandable.
 */
public class ExpandableCardView
extends CardView
implements View.OnClickListener {
//-----------------------------------------------------------------------------

	public final TextView titleView;
	/**
	 * Index 0 is always the title; the inner view, when set, follows it.
	 */
	public final LinearLayout body;
	public ViewGroup innerView;
	public boolean expandable;
	/**
	 * Kept even while there is no inner view, so a later setInnerView shows or hides the new view
	 * to match.
	 */
	public boolean expanded;

	//-------------------------------
	public ExpandableCardView(
		Context context,
		AttributeSet attrs,
		int defStyleAttr
	) {
		//-------------------------------

		super(context, attrs, defStyleAttr);

		body = new LinearLayout(context);
		body.setOrientation(LinearLayout.VERTICAL);
		addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// 16 dp, converted to pixels by NetworkUtils.dipToPixels and truncated to int, used on all
		// four sides of the title.
		final int padding = (int) NetworkUtils.dipToPixels(context, 16);
		titleView = new TextView(context);
		titleView.setTextSize(18.0f);
		titleView.setPadding(padding, padding, padding, padding);
		// Title in the theme's main text colour.
		final TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		titleView.setTextColor(array.getColorStateList(0));
		// The TypedArray is recycled as soon as its one colour has been read.
		array.recycle();
		titleView.setOnClickListener(this);
		body.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

	}



	/**
	 * Bit 2 of mask leaves attrs out, bit 4 defStyleAttr (as a call with defaults does).
	 */
	public ExpandableCardView(
		Context context,
		AttributeSet attrs,
		int defStyleAttr,
		int mask
	) {
		// Bit 2 set passes null attrs, and bit 4 set passes 0 as defStyleAttr. For example, mask 6
		// gives this(context, null, 0), while mask 2 keeps defStyleAttr.
		this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
	}



	//-------------------------------
	public void setTitle(
		String title
	) {
		titleView.setText(title);
	}



	//-------------------------------
	public void setExpandable(
		boolean expandable
	) {
		this.expandable = expandable;
	}



	//-------------------------------
	public void setInnerView(
		ViewGroup view
	) {
		//-------------------------------

		if(innerView != null)
			body.removeView(innerView);
		// The old inner view has already been removed, so the title is never followed by two inner
		// views.
		innerView = view;
		body.addView(view);
		// The new view starts out matching the current expanded state rather than its own
		// visibility.
		view.setVisibility(expanded ? View.VISIBLE : View.GONE);

	}



	//-------------------------------
	public void setStartExpanded(
		boolean startExpanded
	) {
		// Same effect as setExpanded; it also works when called before setInnerView.
		setExpanded(startExpanded);
	}



	//-------------------------------
	public void setExpanded(
		boolean expanded
	) {
		//-------------------------------

		this.expanded = expanded;
		if(innerView != null)
			innerView.setVisibility(expanded ? View.VISIBLE : View.GONE);

	}



	//-------------------------------
	@Override public void onClick(
		View view
	) {
		// Only tap toggling is gated; setExpanded still works from code while expandable is false.
		if(expandable)
			setExpanded(!expanded);
	}

}
