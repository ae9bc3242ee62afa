/*
 * Holds one shared, mutable Shadow setting, which is null until assigned.
 */
package yo.lib.gl.ui;

import effect.Shadow;

public class YoMobileStyle {
	public static Shadow shadow = null;
	
}
