package chart.series;

/// A closed interval of domain values.

public final class Range {
  public double min;
  public double max;

  public Range(double min, double max) {
    this.min = min;
    this.max = max;
  }

  public double width() {
    // Negative when max lies below min; nothing here orders the ends.
    return max - min;
  }
}
