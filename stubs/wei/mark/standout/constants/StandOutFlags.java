/*
 * Stand-in for the StandOut library's window flags (see StandOutWindow): distinct bits that a
 * window's getFlags combines.
 */
package wei.mark.standout.constants;

public class StandOutFlags {
	public static final int FLAG_BODY_MOVE_ENABLE = 1 << 1;
	public static final int FLAG_WINDOW_EDGE_LIMITS_ENABLE = 1 << 2;
	public static final int FLAG_WINDOW_FOCUS_INDICATOR_DISABLE = 1 << 3;
	public static final int FLAG_ADD_FUNCTIONALITY_ALL_DISABLE = 1 << 4;
}
