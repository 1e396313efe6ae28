// Stands in for Cling's SeekMode: the mode the app uses; Seek maps it to jUPnP's by name.
package org.fourthline.cling.support.model;

public enum SeekMode {
	/**
	 * ABS_TIME is the only mode here, while Cling's SeekMode also has REL_TIME, TRACK_NR and
	 * others.
	 */
	ABS_TIME
}
