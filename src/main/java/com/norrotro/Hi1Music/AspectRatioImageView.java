/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio instead of the default
 * measuring. The constructor reads the styled attributes once into final fields. onMeasure first
 * works out the content space the measure specs leave after padding. It can shrink that space to a
 * fraction of an ancestor view found by id. It then fixes one or both dimensions as EXACTLY specs
 * for the ImageView measure.
 */
package com.norrotro.Hi1Music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// fit is a bit set: bit 1 sizes from width, bit 2 sizes from height, and both bits
		// together fit the image inside both limits.
		matchWidth = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1);
		matchHeight = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2);
		// With the default NO_ID, the ancestor search in onMeasure is skipped.
		ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioView, View.NO_ID);
		// Both ratios default to 1, and when both stay at 1 the ancestor search is skipped even if
		// ratioView is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		
		// Every value is copied into fields before the pooled TypedArray is recycled, so it is not
		// read afterwards.
		a.recycle();
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		final int paddingVertical = getPaddingTop() + getPaddingBottom();
		// Only the spec sizes are used here, not their modes; the result is the content box left
		// after padding.
		double widthMax = widthSpecSize - paddingHorizontal;
		double heightMax = heightSpecSize - paddingVertical;
		
		// Limit the available size to a fraction of the size of the ancestor with the given id
		if ((ratioViewId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1))) {
			ViewParent parent = getParent();
			
			// Walks up the parent chain and stops at the first View with the wanted id, or when a
			// parent is not a View.
			while (true) {
				if (!(parent instanceof View)) {
					break;
				}
				
				final View parentView = (View)parent;
				
				if (parentView.getId() == ratioViewId) {
					final ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					
					if (lp != null) {
						// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's last measured width is used instead. For
						// example, width 400, ratio 0.5 and padding 20 give 180.
						final double w = ((lp.width > 0) ? (lp.width * widthRatio) :
								(parentView.getMeasuredWidth() * widthRatio)) - paddingHorizontal;
						final double h = ((lp.height > 0) ? (lp.height * heightRatio) :
								(parentView.getMeasuredHeight() * heightRatio)) - paddingVertical;
						
						// The ancestor limit can only lower the available size, and a result of
						// zero or less is ignored.
						if ((w > 0) && (widthMax > w)) {
							widthMax = w;
						}
						
						if ((h > 0) && (heightMax > h)) {
							heightMax = h;
						}
					}
					
					break;
				}
				
				parent = parentView.getParent();
			}
		}
		
		final Drawable drawable = getDrawable();
		
		if (drawable != null) {
			if (matchWidth && matchHeight) {
				final double width = drawable.getIntrinsicWidth();
				final double height = drawable.getIntrinsicHeight();
				
				// A drawable reporting no intrinsic size, such as -1 for a plain color, falls back
				// to normal measuring.
				if ((width <= 0) || (height <= 0)) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// The smaller scale wins, so the image fits both limits. For example, a
					// 200x100 drawable in 300x300 gives min(1.5, 3) = 1.5, so 300x150 plus
					// padding.
					final double scaleFactor = Math.min(Math.abs(widthMax / width),
							Math.abs(heightMax / height));
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					final int scaledWidth = (int)(width * scaleFactor + 0.5) + paddingHorizontal;
					final int scaledHeight = (int)(height * scaleFactor + 0.5) + paddingVertical;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
				}
			} else if (matchWidth) {
				final double width = drawable.getIntrinsicWidth();
				
				if (width <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					final double height = drawable.getIntrinsicHeight();
					// The height follows the available width: 300 wide with a 200x100 drawable
					// gives 150. The width spec is passed through unchanged.
					final int scaledHeight = (int)(0.5 + ((widthMax * height) / width))
							+ paddingVertical;
					
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
				}
			} else if (matchHeight) {
				final double height = drawable.getIntrinsicHeight();
				
				if (height <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					final double width = drawable.getIntrinsicWidth();
					// This mirrors the width case: 150 high with a 200x100 drawable gives a width
					// of 300.
					final int scaledWidth = (int)(0.5 + ((heightMax * width) / height))
							+ paddingHorizontal;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
