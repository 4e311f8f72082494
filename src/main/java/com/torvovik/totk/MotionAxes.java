package com.torvovik.totk;

/**
 * Android's motion axes expressed in the Switch's.
 *
 * <p>The accelerometer is negated and scaled to units of standard gravity,
 * the gyroscope is passed on in rad/s, and both have their horizontal axes
 * turned by the given display rotation. Z is kept as is.
 */
public final class MotionAxes {
    /** Standard gravity in m/s^2. */
    public static final float STANDARD_GRAVITY = 9.80665f;

    private MotionAxes() {}

    /**
     * The device frame as the Switch's own sensors would report it.
     *
     * @param accel    TYPE_ACCELEROMETER reading (m/s^2)
     * @param gyro     TYPE_GYROSCOPE reading (rad/s)
     * @param rotation the display's rotation in quarter turns
     * @param out      accelerometer then gyroscope values, three floats each
     */
    public static void toSwitch(float[] accel, float[] gyro, int rotation, float[] out) {
        // Negated and divided by g, e.g. a device lying face up reads z ≈ 9.81 m/s^2, which
        // becomes -1.0.
        turn(-accel[0] / STANDARD_GRAVITY, -accel[1] / STANDARD_GRAVITY, -accel[2] / STANDARD_GRAVITY, rotation, out, 0);
        turn(gyro[0], gyro[1], gyro[2], rotation, out, 3);
    }

    /** Writes (x, y, z) turned about Z by the rotation into out at offset o. */
    private static void turn(float x, float y, float z, int rotation, float[] out, int o) {
        // Only the low two bits count, matching Surface.ROTATION_0 to ROTATION_270, e.g. 5 acts as
        // 1.
        switch (rotation & 3) {
        case android.view.Surface.ROTATION_90:
            // E.g. at ROTATION_90, (1, 0) becomes (0, 1).
            out[o] = -y; out[o + 1] =  x; break;
        case android.view.Surface.ROTATION_180:
            out[o] = -x; out[o + 1] = -y; break;
        case android.view.Surface.ROTATION_270:
            out[o] =  y; out[o + 1] = -x; break;
        default:
            out[o] =  x; out[o + 1] =  y;
        }
        // Z is the turning axis, so it never changes.
        out[o + 2] = z;
    }
}
