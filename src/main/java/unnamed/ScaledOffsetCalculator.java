/*
 * Shifts by origin, scales, then offsets: (5 - 2) * 3 + 1 gives 10.
 */
package unnamed;

public final class ScaledOffsetCalculator {
    public static float computeScaledOffset(float value, float origin, float scale, float baseOffset) {
        return (value - origin) * scale + baseOffset;
    }
}
