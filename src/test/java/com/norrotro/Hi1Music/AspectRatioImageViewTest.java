/*
 * Each test builds an AspectRatioImageView from attributes through measure. That helper gives the
 * view a 200x100 bitmap and a 400x400 parent with id root, then measures it under AT_MOST limits,
 * so the expected sizes follow from the image's 2:1 shape. size formats the measured width and
 * height as one string, so one assertion checks both.
 */
package com.norrotro.Hi1Music;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();
	
	/**
	 * A view with the attributes, showing a 200x100 image, measured in the given limits.
	 */
	private AspectRatioImageView measure(final Robolectric.AttributeSetBuilder attributes, final int width,
			final int height) {
		final AspectRatioImageView view = new AspectRatioImageView(activity, attributes.build());
		
		view.setImageDrawable(new BitmapDrawable(activity.getResources(),
				Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		
		final FrameLayout ancestor = new FrameLayout(activity);
		
		// The parent carries the id root and a fixed 400-wide layout size, which the ratioView
		// attribute reaches through @id/root.
		ancestor.setId(R.id.root);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		ancestor.addView(view);
		// AT_MOST lets the view choose any size up to each limit, so the fit rules decide the
		// result.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		
		return view;
	}
	
	private static String size(final AspectRatioImageView view) {
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}
	
	@Test
	public void widthOnlySetsTheHeight() {
		// A 300 width on a 2:1 image gives a height of 300 * 100 / 200 = 150.
		assertEquals(150, measure(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width"), 300, 1000)
				.getMeasuredHeight());
	}
	
	@Test
	public void bothFitsInsideBoth() {
		// Width binds: 300 wide needs 150 high, which fits inside 300.
		assertEquals("300x150", size(measure(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fit, "width|height"), 300, 300)));
		// Height binds: 100 high allows only 200 wide, which fits inside 300.
		assertEquals("200x100", size(measure(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fit, "width|height"), 300, 100)));
	}
	
	@Test
	public void ancestorCapsTheSize() {
		// A ratio of 0.25 of the 400-wide ancestor caps the width at 100, and the 2:1 image makes
		// the height 50, even though the limits are 1000.
		assertEquals("100x50", size(measure(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fit, "width|height").addAttribute(R.attr.widthRatio, "0.25")
				.addAttribute(R.attr.ratioView, "@id/root"), 1000, 1000)));
		
		// no ancestor with the id: the walk ends at the shown window's root and leaves the size
		final Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
		final AspectRatioImageView view = measure(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fit, "width|height").addAttribute(R.attr.widthRatio, "0.25")
				.addAttribute(R.attr.ratioView, "@id/playlist"), 300, 300);
		
		// The frame becomes the shown window's content, so the view's ancestors now run up to that
		// window's root; the view is then measured again.
		shown.setContentView((View)view.getParent());
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
		assertEquals("300x150", size(view));
	}
}
