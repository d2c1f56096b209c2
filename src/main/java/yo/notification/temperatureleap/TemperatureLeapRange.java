/*
 * Immutable pair of timed temperature readings, a start and an end, with getTempDelta giving the
 * size of the change between them.
 */
package yo.notification.temperatureleap;

public final class TemperatureLeapRange {
  private final long startTime;
  private final float startTemp;
  private final long endTime;
  private final float endTemp;

  public TemperatureLeapRange(long startTime, float startTemp, long endTime, float endTemp) {
    this.startTime = startTime;
    this.startTemp = startTemp;
    this.endTime = endTime;
    this.endTemp = endTemp;
  }

  public final long getEndTime() {
    return endTime;
  }

  public final float getEndTemp() {
    return endTemp;
  }

  public final long getStartTime() {
    return startTime;
  }

  public final float getStartTemp() {
    return startTemp;
  }

  /**
   * The difference is taken as an absolute value, so direction is lost: 12 to 5 and 5 to 12 both
   * give 7.
   */
  public final float getTempDelta() {
    return Math.abs(startTemp - endTemp);
  }
}
