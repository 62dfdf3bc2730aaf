package chart.core;

/// How a series type maps its values: without axes, or on cartesian x and y axes.

public enum ChartKind {
  /**
   * Series of this kind are drawn with no x and y axes.
   */
  None,
  Cartesian
}
