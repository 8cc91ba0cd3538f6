/*
 * Static state shared across the app; GamePlay sets posmode and reads posFile.
 */
package global;

import pririlin.Position;

public final class global_2 {
	public static int level,posmode,handicap,moveMode,robotMaxMoveTime;
	public static String posFile;
	public static Position pos;
	public static byte rsData[];
}
