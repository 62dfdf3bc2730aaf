package chart.style;

/// How a filled line series is painted; Simple fills the area and strokes the curve apart.

public enum LineStyle {
  Simple
}
