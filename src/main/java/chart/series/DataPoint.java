/*
 * A point stores its x value, a copy of its y values and a label, and links to the series that
 * owns it.
 */
package chart.series;

import java.util.Comparator;

/// One point of a series: an x value, one or more y values and an optional axis label.

public final class DataPoint extends Element {
  /// Orders points by x.
  public static final Comparator<DataPoint> ORDER = new Comparator<DataPoint>() {
    @Override
    public int compare(DataPoint a, DataPoint b) {
      // Double.compare gives NaN and -0.0 a fixed place in the order.
      return Double.compare(a.x, b.x);
    }
  };

  private final double x;
  private final double[] values;
  private Series series;
  private String label;

  public DataPoint(double x, double... y) {
    this.x = x;
    // Cloning keeps later changes to the caller's array out of the point, but getYValues hands out
    // this internal array itself.
    this.values = y.clone();
  }

  public Series getSeries() {
    return series;
  }

  void setSeries(Series value) {
    this.series = value;
  }

  @Override
  Element getParent() {
    return series;
  }

  @Override
  protected Plot getHolder() {
    // A point that is in no series has no plot.
    return series == null ? null : series.getHolder();
  }

  public double getX() {
    return x;
  }

  public double getY(int index) {
    // An index beyond the y values given to the constructor throws ArrayIndexOutOfBoundsException.
    return values[index];
  }

  public double[] getYValues() {
    return values;
  }

  public double getValue(int index) {
    return values[index];
  }

  public void setLabel(String value) {
    this.label = value;
  }

  public String getLabel() {
    return label;
  }
}
