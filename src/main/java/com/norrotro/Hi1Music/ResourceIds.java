package com.norrotro.Hi1Music;

/**
 * Resource ids that the code reads under these names; aapt makes them in R.
 */
final class ResourceIds {
	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
