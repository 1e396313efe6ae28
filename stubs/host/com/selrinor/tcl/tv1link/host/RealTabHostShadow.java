/*
 * Stands in for Robolectric's TabHost/TabSpec shadows (which fake addTab and add no tab
 * indicators) so the real android.widget.TabHost runs. Registered in robolectric.properties.
 */
package com.selrinor.tcl.tv1link.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpecShadow {
	}
}
