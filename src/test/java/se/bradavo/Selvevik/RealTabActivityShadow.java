package se.bradavo.Selvevik;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Robolectric's own TabActivity shadow hands out an empty TabHost of its own; this one implements nothing,
 * so ACMain gets the real TabHost of its layout, as on a device.
 */
@Implements(TabActivity.class)
public class RealTabActivityShadow extends ShadowActivityGroup {
}
