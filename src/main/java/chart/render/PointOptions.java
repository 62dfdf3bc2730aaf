package chart.render;

import chart.series.Option;

/// Options of the renderers that draw points.

public final class PointOptions {
  /// Radius in pixels of a point's hit region, and of a marker without its own size.
  public static final Option<Integer> POINT_RADIUS = Option.of("point_radius", PointOptions.class, Integer.class, 8);

  /**
   * Holds only option constants and is never instantiated.
   */
  private PointOptions() {
  }
}
