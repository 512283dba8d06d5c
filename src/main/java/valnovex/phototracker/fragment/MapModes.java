/*
 * Map screen modes with fixed integer codes 0 to 4; getValue gives a mode's code and fromInteger
 * turns a code back into its mode.
 */
package valnovex.phototracker.fragment;

public enum MapModes {
	START_SCREEN(0),
	TRACK_VIEW(1),
	TRACK_RECORD(2),
	TRACK_POINTS_EDITOR(3),
	POI_POINT_EDITOR(4);

	private final int value;

	MapModes(int value) {
		this.value = value;
	}

	/**
	 * Any code outside 0 to 4 yields null, so callers must handle an unknown mode.
	 */
	public static MapModes fromInteger(Integer value) {
		switch(value) {
			case 0: return START_SCREEN;
			case 1: return TRACK_VIEW;
			case 2: return TRACK_RECORD;
			case 3: return TRACK_POINTS_EDITOR;
			case 4: return POI_POINT_EDITOR;
		}
		return null;
	}

	public Integer getValue() {
		return this.value;
	}
}
