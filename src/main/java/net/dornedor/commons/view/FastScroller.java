/*
 * Draws a scrollbar track and thumb against the right edge of a RecyclerView, plus a text bubble
 * to the left of the thumb while it is held, and lets the user drag the thumb to jump through the
 * list. updateThumbPosition maps the list's scroll offset to thumbPosition and refreshes
 * currentText through updateSectionText. onDraw paints everything from thumbPosition, thumbScale,
 * bubbleScale and currentText. onTouchEvent starts a drag only on a touch near the thumb while
 * visible, maps each move to a position and hands it to the layout manager, and on release
 * animates the bubble out and posts hideRunnable on the main-thread handler. recyclerView,
 * sectionIndexer and groupPositionProvider may each be null, and every path that reads one checks
 * it first.
 */
package net.dornedor.commons.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.sentry.m4;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dornedor.MathUtils;
import net.dornedor.TouchSlopHolder;
import net.dornedor.RecyclerLayoutManager;
import net.dornedor.LayoutAnchorInfo;
import net.dornedor.ScrollListener;
import net.dornedor.ThemedContext;
import net.dornedor.GroupPositionProvider;
import net.dornedor.SectionIndexer;
import net.dornedor.Lerp;
import net.dornedor.RecyclerAdapter;
import net.dornedor.Keep;

/**
 * Starts transparent with isVisible false; fadeIn is the path shown here that makes it visible,
 * and a drag can only begin once it is visible.
 */
public final class FastScroller extends View {

	public static final int DEFAULT_VALUE = 0;

	// Dimensions
	public final float touchThreshold;
	/**
	 * thumbScale moves the track width from thumbWidthSmall at 0 to thumbWidthLarge at 1.
	 */
	public final float thumbWidthSmall;
	public final float thumbWidthLarge;
	public final float thumbHeightSmall;
	public final float thumbHeightLarge;
	/**
	 * Height of the thumb in pixels; together with thumbMargin at both ends it is subtracted from
	 * the view height to get the length the thumb can travel.
	 */
	public final float thumbSize;
	public final float cornerRadius;
	public final float bubbleMinWidth;
	public final float bubbleMaxWidth;
	public final float bubbleHeight;
	public final float bubbleRadius;
	public final float bubbleOffset;
	public final float bubbleTextPadding;
	// Paints
	public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final TextPaint bubbleTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	// Draw rects
	public final RectF trackRect = new RectF();
	public final RectF thumbRect = new RectF();
	public final RectF bubbleRect = new RectF();

	// State
	public final float thumbMargin;
	/**
	 * Read through getTouchSlop; a drag only counts as started once the finger moves further than
	 * this value.
	 */
	public final TouchSlopHolder touchSlopProvider;
	/**
	 * Milliseconds between releasing the thumb and hideRunnable running.
	 */
	public final long hideDelay = 1500L;
	public final m4 hideRunnable;
	public final ScrollListener scrollListener;
	/**
	 * Top of the thumb in view pixels, kept between thumbMargin and thumbMargin plus the track
	 * length by both updateThumbPosition and the drag code.
	 */
	public float thumbPosition;
	/**
	 * 0 means no bubble is drawn; it changes through setBubbleScale so that each change redraws.
	 */
	public float bubbleScale;
	public float thumbScale;
	/**
	 * Thumb top at the last scroll request of the current drag; set to NaN on ACTION_DOWN so the
	 * first move always scrolls.
	 */
	public float lastThumbY;
	public boolean isDragging;
	/**
	 * Stays false until the finger passes the touch slop; isDragging alone only means the touch
	 * began on the thumb.
	 */
	public boolean dragStarted;
	public boolean scrollUpdatePending;
	public float dragStartY;
	public float dragStartThumbPosition;
	public String currentText;
	/**
	 * Starts at -1 so the first updateSectionText call always queries the indexer.
	 */
	public int currentPosition;
	public boolean isVisible;
	/**
	 * Subtracted as the scroll offset when jumping to any position other than the first group.
	 */
	public int itemHeaderHeight;
	public RecyclerView recyclerView;
	public SectionIndexer sectionIndexer;
	public GroupPositionProvider groupPositionProvider;

	public ObjectAnimator fadeAnimator;
	public ObjectAnimator bubbleAnimator;

	public final Handler handler = new Handler(Looper.getMainLooper());

	public FastScroller(final Context context, final AttributeSet attrs) {
		super(context, attrs, 0);
		// Every size is converted once from dp to pixels at the current density, so 56dp becomes
		// 112px at density 2.
		this.thumbSize = dpToPx(56);
		this.touchThreshold = dpToPx(8);
		this.thumbWidthSmall = dpToPx(4);
		this.thumbWidthLarge = dpToPx(16);
		this.thumbHeightSmall = dpToPx(12);
		this.thumbHeightLarge = dpToPx(48);
		this.cornerRadius = dpToPx(6);

		this.bubbleMinWidth = dpToPx(80);
		this.bubbleMaxWidth = dpToPx(200);
		this.bubbleHeight = dpToPx(48);
		this.bubbleRadius = dpToPx(24);
		this.bubbleOffset = dpToPx(20);
		float bubbleTextSize = dpToPx(16);
		this.bubbleTextPadding = dpToPx(16);

		this.thumbMargin = dpToPx(4);
		// Result unused
		dpToPx(24);

		this.touchSlopProvider = new TouchSlopHolder(
				new ThemedContext(context, 0)
		);

		this.currentText = "";
		this.currentPosition = -1;
		this.hideRunnable = new m4(23, this);

		// The track uses the theme's colorControlNormal when it resolves, otherwise a fixed
		// translucent gray.
		TypedValue typedValue = new TypedValue();
		int track;
		if (getContext().getTheme().resolveAttribute(
				android.R.attr.colorControlNormal,
				typedValue, true)) {
			track = typedValue.data;
		} else {
			track = 0x40808080;
		}
		int thumb;
		thumb = getThemeAwareThumbColor();

		int bubble;
		bubble = getThemeAwareBubbleColor();


		int bubbleText;
		// Text color is chosen per night mode to contrast with the bubble color from
		// getThemeAwareBubbleColor.
		if (isNightMode()) {
			bubbleText = Color.WHITE;
		} else {
			bubbleText = 0xFF303030;
		}

		this.trackPaint.setColor(track);
		this.thumbPaint.setColor(thumb);
		this.bubblePaint.setColor(bubble);
		this.bubbleTextPaint.setColor(bubbleText);
		this.bubbleTextPaint.setTextSize(bubbleTextSize);
		this.bubbleTextPaint.setTextAlign(Paint.Align.CENTER);
		this.bubbleTextPaint.setTypeface(Typeface.DEFAULT_BOLD);


		setAlpha(0f);
		this.isVisible = false;
		setClickable(true);
		this.scrollListener = new ScrollListener(2, this);
	}

	/**
	 * Removes any pending hideRunnable, then only if hidden replaces a running fade with a 150 ms
	 * alpha animation to 1; it starts from the current alpha, so a fade cancelled mid-way does not
	 * jump.
	 */
	public static final void fadeIn(final FastScroller scroller) {
		scroller.handler.removeCallbacks(scroller.hideRunnable);
		if (!scroller.isVisible) {
			Animator prevFade = scroller.fadeAnimator;
			if (prevFade != null)
				prevFade.cancel();
			scroller.isVisible = true;
			ObjectAnimator fade = ObjectAnimator.ofFloat(
					scroller, View.ALPHA, scroller.getAlpha(), 1.0F
			);
			fade.setDuration(150);
			fade.start();
			scroller.fadeAnimator = fade;
		}
	}

	private int getThemeAwareThumbColor() {
		return isNightMode() ? 0xFF606060 : 0xFFA0A0A0;
	}

	private int getThemeAwareBubbleColor() {
		return isNightMode() ? 0xFF606060 : 0xFFE0E0E0;
	}

	/**
	 * The provider's value is cast to Number, so it must hold a numeric value.
	 */
	private int getTouchSlop() {
		return ((Number) this.touchSlopProvider.getValue()).intValue();
	}

	/**
	 * Uses the display metrics of this view's resources, so the result follows the screen density.
	 */
	public final float dpToPx(float dp) {
		return TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()
		);
	}

	/**
	 * Masks uiMode down to its night bits, so other uiMode flags do not affect the result.
	 */
	public final boolean isNightMode() {
		int currentNightMode = getContext().getResources()
				.getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
		return currentNightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES;
	}


	/**
	 * The indexer is queried only when the position changes, so repeated calls for one position do
	 * nothing; with no indexer the text becomes empty, and onDraw then skips the bubble.
	 */
	public final void updateSectionText(int position) {
		if (position != currentPosition) {
			currentPosition = position;

			String newText = sectionIndexer != null ? sectionIndexer.getSectionText(position) : "";
			if (!newText.equals(currentText)) {
				currentText = newText;
			}
		}
	}

	/**
	 * Returns without changes when there is no list, no items or no room for the thumb to travel,
	 * so thumbPosition keeps its last value.
	 */
	public final void updateThumbPosition() {
		RecyclerView recyclerView = this.recyclerView;
		if (recyclerView == null)
			return;

		RecyclerAdapter adapter = recyclerView.getAdapter();
		int itemCount = adapter != null ? adapter.getItemCount() : 0;
		if (itemCount == 0)
			return;

		float trackHeight = getHeight() - (thumbMargin * 2) - thumbSize;
		if (trackHeight <= 0)
			return;

		int scrollRange = recyclerView.computeVerticalScrollRange();
		int scrollOffset = recyclerView.computeVerticalScrollOffset();
		int scrollExtent = recyclerView.computeVerticalScrollExtent();

		float percentage;
		// When all content fits (range not above extent), the divisor would be zero or negative,
		// so the thumb stays at the top.
		if (scrollRange > scrollExtent) {
			percentage = (float) scrollOffset / (scrollRange - scrollExtent);
		} else {
			percentage = 0f;
		}

		// Example: height 1000px, margin 4px, thumb 56px gives a track of 936px; range 5000,
		// extent 1000, offset 2000 gives 0.5, so thumbPosition is 4 + 468 = 472.
		thumbPosition = thumbMargin + MathUtils.clamp(percentage, 0.0F, 1.0F) * trackHeight;

		LinearLayoutManager layoutManager;
		RecyclerLayoutManager recyclerLayoutManager = recyclerView.getLayoutManager();
		if (recyclerLayoutManager instanceof LinearLayoutManager) {
			layoutManager = (LinearLayoutManager) recyclerLayoutManager;
		} else {
			layoutManager = null;
		}

		// Without a LinearLayoutManager position 0 is used; the value from N0 is used unless it
		// equals NO_POSITION.
		int firstVisiblePosition = layoutManager != null
				? layoutManager.N0()
				: 0;

		if (firstVisiblePosition != RecyclerView.NO_POSITION) {
			updateSectionText(firstVisiblePosition);
		}

		invalidate();
	}

	@Keep
	public final float getBubbleScale() {
		return bubbleScale;
	}

	/**
	 * Also driven by the ObjectAnimator built on release, which finds this setter through the
	 * property name "bubbleScale", so the name and the string must match.
	 */
	@Keep
	public final void setBubbleScale(float value) {
		bubbleScale = value;
		invalidate();
	}

	@Keep
	public final float getThumbScale() {
		return thumbScale;
	}

	@Keep
	public final void setThumbScale(float value) {
		thumbScale = value;
		invalidate();
	}

	/**
	 * Removes scrollListener from the RecyclerView's p0 list and stops the pending hideRunnable
	 * and both animators, so none of them runs or redraws against a detached view.
	 */
	@Override
	public final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		RecyclerView recyclerView = this.recyclerView;
		if (recyclerView != null) {
			ArrayList<?> scrollListeners = recyclerView.p0;
			if (scrollListeners != null) {
				scrollListeners.remove(this.scrollListener);
			}
		}

		this.handler.removeCallbacks(this.hideRunnable);

		Animator prevFade = this.fadeAnimator;
		if (prevFade != null)
			prevFade.cancel();

		Animator prevBubble = this.bubbleAnimator;
		if (prevBubble != null)
			prevBubble.cancel();
	}

	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float thumbHeight = Lerp.lerp(
				thumbHeightLarge,
				thumbHeightSmall,
				thumbScale,
				thumbHeightSmall
		);
		// The track's left edge moves in from the right edge as thumbScale grows, so the track is
		// thumbWidthSmall wide at 0 and thumbWidthLarge wide at 1.
		float thumbX = getWidth() - ((thumbWidthLarge - thumbWidthSmall) * thumbScale + thumbWidthSmall);
		trackRect.set(
				thumbX,
				thumbMargin,
				getWidth(),
				getHeight() - thumbMargin
		);

		canvas.drawRoundRect(this.trackRect, cornerRadius, cornerRadius, this.trackPaint);

		// Dibujar el thumb
		thumbX = (float) (getWidth() - thumbHeight);
		// The thumb spans from thumbPosition down thumbSize pixels, flush with the right edge.
		this.thumbRect.set(
				thumbX,
				thumbPosition,
				getWidth(),
				thumbPosition + thumbSize
		);

		canvas.drawRoundRect(this.thumbRect, cornerRadius, cornerRadius, thumbPaint);

		// Dibujar la burbuja si está visible (con animación de escala)
		if (bubbleScale > 0 && currentText.length() > 0) {
			int textLength = currentText.length();
			if (textLength != 0) {
				if (!(bubbleScale <= 0.0F)) {
					String text = currentText;
					// Calcular ancho necesario para el texto con padding
					float textWidth = bubbleTextPaint.measureText(text);
					// Example: 100px of text plus 16px padding on each side gives 132px, which is
					// then kept between bubbleMinWidth and bubbleMaxWidth.
					float idealWidth = textWidth + (bubbleTextPadding * 2);
					// El ancho real será el máximo entre el mínimo y el ideal, pero no más que el máximo
					float actualWidth = MathUtils.clamp(idealWidth, bubbleMinWidth, bubbleMaxWidth);

					// Centred on the middle of the thumb, then clamped so a full-scale bubble
					// stays within the view's height.
					float bubbleY = thumbPosition + (thumbSize / 2);

					float minBubbleY = bubbleHeight / 2;
					float maxBubbleY = (float) getHeight() - bubbleHeight / 2;
					bubbleY = MathUtils.clamp(bubbleY, minBubbleY, maxBubbleY);

					float scaledWidth = actualWidth * bubbleScale;
					float scaledHeight = bubbleHeight * bubbleScale;
					// The bubble grows leftwards from bubbleOffset pixels left of this view's left
					// edge, so it is drawn at negative x, outside the view's own bounds.
					float bubbleXStart = (-bubbleOffset - scaledWidth);
					float bubbleXEnd = -bubbleOffset;

					this.bubbleRect.set(
							bubbleXStart,
							bubbleY - scaledHeight / 2,
							bubbleXEnd,
							bubbleY + scaledHeight / 2
					);
					float scaledRadius = bubbleRadius * bubbleScale;
					canvas.drawRoundRect(bubbleRect, scaledRadius, scaledRadius, this.bubblePaint);
					// Text appears only in the upper half of the scale; its alpha ramps across
					// that half, so scale 0.75 gives (0.75 - 0.5) * 2 = 0.5, half the paint's
					// alpha.
					if (bubbleScale > 0.5f) {
						// Ajustar la posición vertical del texto para centrarlo
						float descent = this.bubbleTextPaint.descent();
						// Ascent is negative, so subtracting half of ascent plus descent moves the
						// baseline down until the middle of the glyphs sits at bubbleY.
						float textVerticalCenter = bubbleY - (this.bubbleTextPaint.ascent() + descent) / 2;
						// Usar el ancho máximo de la burbuja para el texto
						float availableTextWidth = bubbleMaxWidth - (2 * bubbleTextPadding);

						// Text is ellipsized against the largest bubble's inner width, not the
						// current width.
						CharSequence displayText = TextUtils.ellipsize(
								currentText,
								this.bubbleTextPaint,
								availableTextWidth,
								TextUtils.TruncateAt.END
						);

						// The alpha is restored after drawing; without that, each frame would
						// scale the already reduced alpha again.
						int originalAlpha = bubbleTextPaint.getAlpha();
						float textAlpha = MathUtils.clamp((bubbleScale - 0.5f) * 2, 0.0F, 1.0F);

						this.bubbleTextPaint.setAlpha((int) (originalAlpha * textAlpha));

						// Centrar el texto
						canvas.drawText(
								displayText.toString(),
								(bubbleXStart + (scaledWidth / 2)),
								textVerticalCenter,
								this.bubbleTextPaint
						);

						// Restaurar alpha original
						this.bubbleTextPaint.setAlpha(originalAlpha);
					}
				}
			}
		}
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateThumbPosition();
		// On API 29 and later the whole view is excluded from system gestures, so edge swipes over
		// it reach this view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			setSystemGestureExclusionRects(
					Collections.singletonList(new Rect(0, 0, w, h))
			);
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();

		LayoutAnchorInfo anchorInfo;
		LinearLayoutManager layoutManager;
		RecyclerLayoutManager recyclerLayoutManager;
		switch (action) {
			// A drag starts only while visible and only on a touch within 8dp of thumbRect as last
			// drawn; any other touch returns false and is not consumed.
			case MotionEvent.ACTION_DOWN: {
				if (this.isVisible) {
					float touchPadding = this.dpToPx(8);
					RectF expandedTouchArea = new RectF(
							thumbRect.left - touchPadding,
							thumbRect.top - touchPadding,
							thumbRect.right + touchPadding,
							thumbRect.bottom + touchPadding
					);
					if (expandedTouchArea.contains(event.getX(), event.getY())) {
						ViewParent parent = this.getParent();
						// Stops a scrolling parent from taking over the following move events.
						if (parent != null)
							parent.requestDisallowInterceptTouchEvent(true);

						this.isDragging = true;
						this.dragStarted = false;
						this.scrollUpdatePending = true;
						this.dragStartY = event.getY();
						this.dragStartThumbPosition = this.thumbPosition;
						this.lastThumbY = Float.NaN;

						// Cancels hiding and both animations and forces full opacity, so the
						// scroller stays shown for the whole drag.
						this.handler.removeCallbacks(this.hideRunnable);

						Animator prevFade = this.fadeAnimator;
						if (prevFade != null)
							prevFade.cancel();
						this.fadeAnimator = null;

						Animator prevBubble = this.bubbleAnimator;
						if (prevBubble != null)
							prevBubble.cancel();
						this.bubbleAnimator = null;

						setAlpha(1.0F);
						this.isVisible = true;

						RecyclerView recyclerView = this.recyclerView;
						if (recyclerView != null) {
							recyclerLayoutManager = recyclerView.getLayoutManager();
						} else {
							recyclerLayoutManager = null;
						}

						if (recyclerLayoutManager instanceof LinearLayoutManager) {
							layoutManager = (LinearLayoutManager) recyclerLayoutManager;
						} else {
							layoutManager = null;
						}

						int firstVisiblePosition = 0;
						if (layoutManager != null) {
							firstVisiblePosition = layoutManager.N0();
						}
						if (firstVisiblePosition != RecyclerView.NO_POSITION) {
							updateSectionText(firstVisiblePosition);
						}

						// The bubble appears at full size at once; only its exit on release is
						// animated.
						setBubbleScale(1.0F);
						if (!this.scrollUpdatePending) {
							updateThumbPosition();
						}
						return true;
					}
				}
				return false;
			}
			case MotionEvent.ACTION_MOVE: {
				if (this.isDragging) {
					float dragDelta = event.getY() - dragStartY;
					// Until the slop is passed, moves are consumed without scrolling; once it is
					// passed, the start point is reset to the current finger and thumb, so the
					// thumb does not jump by the slop distance.
					if (!dragStarted) {
						if (!(Math.abs(dragDelta) > getTouchSlop())) {
							return true;
						}
						dragStarted = true;
						dragStartY = event.getY();
						this.dragStartThumbPosition = this.thumbPosition;
						return true;
					}
					float nextThumbY = dragStartThumbPosition + (event.getY() - dragStartY);
					RecyclerView recyclerView = this.recyclerView;
					if (recyclerView == null) {
						return true;
					} else {
						RecyclerAdapter adapter = recyclerView.getAdapter();
						if (adapter == null) {
							return true;
						}
						int itemCount = adapter.getItemCount();
						if (itemCount == 0) {
							return true;
						} else {
							final float trackHeight = (float) getHeight() - (thumbMargin * 2) - thumbSize;
							if (trackHeight <= 0.0F) {
								return true;
							} else {
								final float minY = thumbMargin;
								final float maxY = minY + trackHeight;
								float clampedY = MathUtils.clamp(nextThumbY, minY, maxY);
								// Example: with a 936px track and minY 4, a thumb top of 472 gives
								// fraction 0.5.
								float scrollFraction = (clampedY - minY) / trackHeight;

								boolean isAtBoundary = clampedY <= minY + touchThreshold || clampedY >= maxY - touchThreshold;
								boolean isFirstDrag = Float.isNaN(lastThumbY);
								float delta = isFirstDrag ?
										Float.MAX_VALUE :
										Math.abs(clampedY - lastThumbY);

								// Scroll requests are throttled to thumb moves of at least
								// touchThreshold, except on the first move and near either end, so
								// the list still reaches the first and last positions.
								boolean hasSignificantChange = isFirstDrag || isAtBoundary || delta >= touchThreshold;
								if (hasSignificantChange) {
									List<Integer> filteredPositions = groupPositionProvider != null ?
											groupPositionProvider.getPositions() :
											null;

									int nextPosition;

									if (filteredPositions != null && !filteredPositions.isEmpty()) {
										// Example: fraction 0.5 over 10 group positions gives
										// index 5; fraction 1.0 would give 10, so the index is
										// bounded by size minus 1.
										int targetIndex = MathUtils.clampInt((int) (scrollFraction * (float) (filteredPositions.size())), filteredPositions.size() - 1);
										nextPosition = filteredPositions.get(targetIndex);
									} else {
										int lastPosition = itemCount - 1;
										// Without group positions, fraction 0.5 over 101 items
										// maps to position 50.
										nextPosition = MathUtils.clampInt((int) (scrollFraction * lastPosition), lastPosition);
									}

									updateSectionText(nextPosition);
									Integer firstPosition = null;
									if (filteredPositions != null) {
										if (!filteredPositions.isEmpty()) {
											firstPosition = filteredPositions.get(0);
										}
									}
									// Only the first group is scrolled to without the header offset
									int scrollOffset;
									// Only a jump to the first group position uses offset 0; every
									// other jump uses minus itemHeaderHeight.
									if (firstPosition != null && firstPosition.intValue() == nextPosition) {
										scrollOffset = 0;
									} else {
										scrollOffset = -itemHeaderHeight;
									}
									recyclerLayoutManager = recyclerView.getLayoutManager();

									if (recyclerLayoutManager instanceof LinearLayoutManager) {
										layoutManager = (LinearLayoutManager) recyclerLayoutManager;
									} else {
										layoutManager = null;
									}

									// Stores the position and offset in the layout manager's x and
									// y fields, resets z's anchorPosition to NO_POSITION when z
									// exists, then calls o0.
									if (layoutManager != null) {
										layoutManager.x = nextPosition;
										layoutManager.y = scrollOffset;
										anchorInfo = layoutManager.z;
										if (anchorInfo != null)
											anchorInfo.anchorPosition = RecyclerView.NO_POSITION;

										layoutManager.o0();
									}

									this.lastThumbY = clampedY;
								}

								// The thumb follows the finger on every move, even when no scroll
								// request was made.
								thumbPosition = clampedY;
								invalidate();
								return true;
							}
						}
					}
				}
			}

			// Ends a drag: animates bubbleScale from its current value to 0 over 100 ms, reposts
			// hideRunnable after hideDelay in place of any earlier post, and lets the parent
			// intercept again.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (this.isDragging) {
					this.isDragging = false;
					Animator prevAnim = this.bubbleAnimator;
					if (prevAnim != null)
						prevAnim.cancel();

					float startScale = this.bubbleScale;
					ObjectAnimator animator = ObjectAnimator.ofFloat(
							this,
							"bubbleScale",
							startScale,
							0.0F
					);

					animator.setDuration(100);
					animator.start();
					this.bubbleAnimator = animator;

					this.handler.removeCallbacks(this.hideRunnable);
					this.handler.postDelayed(this.hideRunnable, this.hideDelay);

					ViewParent parent = this.getParent();
					if (parent != null)
						parent.requestDisallowInterceptTouchEvent(false);

					return true;
				}
			// Events this view does not handle go to View's default handling.
			default:
				return super.onTouchEvent(event);
		}
	}

	/**
	 * Read on each move that passes the throttle, so a new provider takes effect from the next
	 * such move.
	 */
	public final void setGroupPositionProvider(GroupPositionProvider provider) {
		this.groupPositionProvider = provider;
	}

	/**
	 * Read on each scroll request during a drag.
	 */
	public final void setItemHeaderHeight(int height) {
		this.itemHeaderHeight = height;
	}

	/**
	 * Takes effect the next time the position changes, since updateSectionText skips positions it
	 * has already handled.
	 */
	public final void setSectionIndexer(SectionIndexer indexer) {
		this.sectionIndexer = indexer;
	}
}
