package inria.util;

/**
 * NTP timestamps: seconds since 1900 with a binary fraction.
 */
public class NTP {
    /**
     * Seconds from 1900-01-01 to 1970-01-01.
     */
    public static final long NtpOffsetSeconds = 2208988800L;

    /**
     * @return the 64-bit NTP timestamp of a time in ms: seconds in the high
     * 32 bits, fraction in the low 32 bits.
     */
    public static long ntp64(long ms) {
	// Example: 1500 ms gives 2208988801 seconds and a fraction of 0x80000000, which is half a
	// second.
	long sec = ms / 1000 + NtpOffsetSeconds;
	// The remainder is shifted before the division so the fraction keeps its precision.
	long frac = ((ms % 1000) << 32) / 1000;
	return sec << 32 | frac;
    }

    /**
     * @return the middle 32 bits of ntp64: seconds and fraction in 16.16.
     */
    public static int ntp32(long ms) {
	// The shift drops the low 16 bits of the fraction, and the int cast drops the high 16 bits of
	// the seconds.
	return (int) (ntp64(ms) >> 16);
    }

    /**
     * @return ms in units of 1/65536 second.
     */
    public static int millisToFixedPoint32(int ms) {
	// The value is widened to long so ms * 65536 cannot overflow; 1000 ms gives 65536.
	return (int) ((long) ms * 65536 / 1000);
    }

    /**
     * @return units of 1/65536 second in ms, rounded.
     */
    public static int fixedPoint32ToMillis(int f) {
	return (int) Math.round(f * 1000.0 / 65536);
    }
}
