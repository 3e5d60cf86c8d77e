/*
 * A Gallery subclass that layouts can name. Only the constructor taking attributes exists, so it
 * can be inflated from XML but not built from a Context alone.
 */
package se.bradavo.SelvevikCore.customclasses;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The Gallery the ad view and image gallery layouts name. It adds nothing to Gallery.
 */
@SuppressWarnings("deprecation")
public class ACCustomGallery extends Gallery {

	/** Used when a layout is inflated. */
	public ACCustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
