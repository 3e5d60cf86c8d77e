package se.bradavo.Selvevik;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list of its own; this one implements nothing, so tabs are real
 * views and start their activities.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

	/** The same for the tab specs: their indicators and contents are the real ones. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpecShadow {
	}
}
