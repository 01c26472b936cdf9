/*
 * Holds one map marker's label, detail, type, index, z-order, icon and flags; both typed
 * constructors leave index and zIndex at -1, the flags false and the icon null, and each setter
 * returns this so calls can be chained.
 */
package kr.ac.zenvodor.map;

import android.graphics.Bitmap;

public class MapMarker {
	String label;
	String detail;
	String title;
	String subtitle;
	String description;
	int    type;
	int    index;
	boolean enabled;
	boolean selected;
	int     zIndex;
	Bitmap  icon;

	MapMarker() {
		type = -1;
		index = -1;
		enabled = false;
		selected = false;
		zIndex = -1;
		icon = null;
	}

	/**
	 * Delegates with a null detail.
	 */
	MapMarker(int type, String label) {
		this(type, label, null);
	}

	MapMarker(int type, String label, String detail) {
		index = -1;
		enabled = false;
		selected = false;
		zIndex = -1;
		icon = null;

		this.type = type;
		this.label = label;
		this.detail = detail;
	}

	MapMarker setSelected(boolean selected) {
		this.selected = selected;
		return this;
	}

	MapMarker setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	MapMarker setZIndex(int zIndex) {
		this.zIndex = zIndex;
		return this;
	}
}
