/*
 * Stateless float and double helpers, all static: rounding to text, range mapping with clamping, a
 * rise-and-fall curve, a triangle wave, distance, angle conversion and a power-of-two test.
 * Several methods are aliases: map forwards to interpolate, interpolateSegments to
 * interpolateRiseFall, and isPowerOfTwoExceptOne and power2n to isPowerOfTwo, so changing a target
 * changes its aliases too.
 */
package rs.core;

import kotlin.math.MathKt;

public final class MathUtil {
   public static final MathUtil instance = new MathUtil();

   private MathUtil() {
   }

   /**
    * NaN is rejected with IllegalStateException. For decimals above zero the value is multiplied
    * by 10^decimals before rounding and divided back, e.g. decimals 2 scales by 100.
    */
   public static final String formatFloat(float value, int decimals) {
      // Checked first because roundToInt cannot turn NaN into an int.
      if (!Float.isNaN(value)) {
         if (decimals == 0) {
            return String.valueOf(MathKt.roundToInt(value));
         } else {
            // Example: 3.14159 with decimals 2 scales by 100, rounds 314.159 to 314, and divides
            // back to 3.14.
            float scale = (float)Math.pow(10.0, (double)decimals);
            return String.valueOf((float)MathKt.roundToInt(value * scale) / scale);
         }
      } else {
         throw new IllegalStateException("Check failed.");
      }
   }

   public static final float fractionalPart(float value) {
      // The cast truncates toward zero, so -2.75 gives -0.75; the result keeps the sign of value.
      return value - (float)((int)value);
   }

   // True for zero and for powers of two.
   private static boolean hasAtMostOneBit(int value) {
      return (value & value - 1) == 0;
   }

   // Maps value from [start, end] onto [from, to], clamping outside the range.
   public static final float interpolate(float value, float start, float end, float from, float to) {
      boolean beforeStart;
      if ((double)value < (double)start) {
         beforeStart = true;
      } else {
         beforeStart = false;
      }

      boolean ascending;
      if (start < end) {
         ascending = true;
      } else {
         ascending = false;
      }

      // Works in either direction: when start is at or above end, any value at or above start
      // returns from.
      if (beforeStart == ascending) {
         return from;
      } else if ((double)value > (double)end == start < end) {
         return to;
      } else {
         // Example: 5 over [0, 10] onto [100, 200] gives 150. Equal start and end never reach this
         // division.
         return from + (to - from) * (value - start) / (end - start);
      }
   }

   public static final double toRadians(double degrees) {
      return degrees * 3.141592653589793 / 180.0;
   }

   // Rises from low to high over [riseStart, riseEnd] and falls back over [fallStart, fallEnd].
   public static final float interpolateRiseFall(float value, float riseStart, float riseEnd, float fallStart, float fallEnd, float low, float high) {
      // With bounds 0, 10, 20, 30, low 0 and high 1: 5 gives 0.5, 15 holds at 1, and 25 gives 0.5.
      if (value < riseEnd) {
         return interpolate(value, riseStart, riseEnd, low, high);
      }
      return interpolate(value, fallStart, fallEnd, high, low);
   }

   public static final float distance(float x1, float y1, float x2, float y2) {
      float dx = x2 - x1;
      float dy = y2 - y1;
      return (float)Math.sqrt((double)(dx * dx + dy * dy));
   }

   public static final boolean isPowerOfTwo(int value) {
      // Only 1 is excluded here; 0 still passes, so 0 and 8 return true while 1 and 6 return
      // false.
      if (value == 1) {
         return false;
      }
      return hasAtMostOneBit(value);
   }

   public static final double toDegrees(double radians) {
      return radians * 180.0 / 3.141592653589793;
   }

   public static final float triangleWave(float value) {
      // NaN fails both comparisons and throws too. Inside the range, 0.5 peaks at 1 and 0.25 gives
      // 0.5.
      if (value >= 0.0F && value <= 1.0F) {
         return 1.0F - 2 * Math.abs(value - 0.5F);
      } else {
         throw new IllegalArgumentException("Failed requirement.");
      }
   }

   public static final boolean isPowerOfTwoExceptOne(int value) {
      return isPowerOfTwo(value);
   }

   public static final boolean power2n(int value) {
      return isPowerOfTwo(value);
   }

   public static final float map(float value, float start, float end, float from, float to) {
      return interpolate(value, start, end, from, to);
   }

   public static final float interpolateSegments(float value, float riseStart, float riseEnd, float fallStart, float fallEnd, float low, float high) {
      return interpolateRiseFall(value, riseStart, riseEnd, fallStart, fallEnd, low, high);
   }
}
