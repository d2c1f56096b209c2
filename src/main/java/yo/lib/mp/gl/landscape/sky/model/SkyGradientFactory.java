/*
 * Shared factory that builds the sky gradient table: an array of seven InterpolatorPoint entries,
 * each pairing a key with a list of GradientStop objects. Each list starts at position 0 and ends
 * at 255, and every stop has 1.0 as its third value. Some lists repeat a stop at the same
 * position. Each call builds new lists and a new array, so nothing is shared between the
 * interpolators built from it.
 */
package yo.lib.mp.gl.landscape.sky.model;

import java.util.ArrayList;
import rs.lib.mp.color.gradient.GradientStop;
import rs.lib.mp.interpolator.InterpolatorPoint;

final class SkyGradientFactory {
  public static final SkyGradientFactory INSTANCE = new SkyGradientFactory();

  private SkyGradientFactory() {
  }

  // Gradient stops keyed by sun elevation, each opaque (alpha 1)
  public final InterpolatorPoint[] buildStops() {
    // Raw list that collects the points in ascending key order, -15, -8, -6, -1, 3, 6 and 25,
    // which is the order the array is returned in.
    ArrayList stops = new ArrayList();
    ArrayList stops_m12_25 = new ArrayList<>();
    stops_m12_25.add(new GradientStop(2585, 0.0F, 1.0F));
    // The stop at 255 appears twice, and the list keeps both entries.
    stops_m12_25.add(new GradientStop(6500, 255.0F, 1.0F));
    stops_m12_25.add(new GradientStop(6500, 255.0F, 1.0F));
    // The key is written with a -3 offset: -12 + -3 gives -15. The next three keys carry the same
    // offset, while 3, 6 and 25 do not.
    stops.add(new InterpolatorPoint(-12.0F + -3.0F, stops_m12_25));
    ArrayList stops_m5_25 = new ArrayList<>();
    stops_m5_25.add(new GradientStop(2585, 0.0F, 1.0F));
    stops_m5_25.add(new GradientStop(6495, 125.0F, 1.0F));
    stops_m5_25.add(new GradientStop(19325, 255.0F, 1.0F));
    stops_m5_25.add(new GradientStop(19325, 255.0F, 1.0F));
    stops.add(new InterpolatorPoint( -5.0F + -3.0F, stops_m5_25));
    ArrayList stops_m3_25 = new ArrayList<>();
    stops_m3_25.add(new GradientStop(332835, 0.0F, 1.0F));
    stops_m3_25.add(new GradientStop(664385, 84.0F, 1.0F));
    stops_m3_25.add(new GradientStop(1648734, 168.0F, 1.0F));
    stops_m3_25.add(new GradientStop(10172215, 255.0F, 1.0F));
    stops.add(new InterpolatorPoint(-3.0F + -3.0F, stops_m3_25));
    ArrayList stops_m1_25 = new ArrayList<>();
    stops_m1_25.add(new GradientStop(79716, 0.0F, 1.0F));
    stops_m1_25.add(new GradientStop(2115172, 96.0F, 1.0F));
    stops_m1_25.add(new GradientStop(2115172, 96.0F, 1.0F));
    stops_m1_25.add(new GradientStop(16351839, 255.0F, 1.0F));
    // 2 + -3 gives -1, which places this point just before the point keyed 3.
    stops.add(new InterpolatorPoint(2.0F + -3.0F, stops_m1_25));
    ArrayList<GradientStop> stops3deg = new ArrayList<>();
    stops3deg.add(new GradientStop(4746901, 0.0F, 1.0F));
    stops3deg.add(new GradientStop(16094051, 255.0F, 1.0F));
    stops3deg.add(new GradientStop(16094051, 255.0F, 1.0F));
    stops.add(new InterpolatorPoint(3.0F, stops3deg));
    ArrayList<GradientStop> stops6deg = new ArrayList<>();
    stops6deg.add(new GradientStop(350900, 0.0F, 1.0F));
    stops6deg.add(new GradientStop(8897475, 255.0F, 1.0F));
    stops.add(new InterpolatorPoint(6.0F, stops6deg));
    ArrayList<GradientStop> stops25deg = new ArrayList<>();
    stops25deg.add(new GradientStop(420299, 0.0F, 1.0F));
    stops25deg.add(new GradientStop(9492735, 255.0F, 1.0F));
    stops.add(new InterpolatorPoint(25.0F, stops25deg));
    // toArray with a zero-length array allocates a new InterpolatorPoint array sized to the list.
    return (InterpolatorPoint[])stops.toArray(new InterpolatorPoint[0]);
  }
}
