// Stand-in for AndEngine's org.andengine.util.HorizontalAlign: how lines sit inside a text block.
package org.andengine.util;

public enum HorizontalAlign {
	LEFT,
	CENTER,
	RIGHT
}
