/*
 * Converts axis values to pixels of a rectangle and back by linear scaling, with y flipped so
 * larger values sit higher. of() takes a pooled instance or makes one, then copies the rectangle
 * and, unless the kind is None, the four scale limits; with None each value passes through
 * unchanged. A caller hands the instance back with recycle and must stop using it, since of() may
 * give the same object to another caller.
 */
package chart.series;

import android.graphics.PointF;
import android.graphics.Rect;

import chart.core.ChartKind;

import java.util.ArrayDeque;

/// Maps domain values to pixels of a plot rectangle and back; instances come from a pool.

public final class Transformer {
  /**
   * Shared by all threads; every push and pop locks on the deque itself.
   */
  private static final ArrayDeque<Transformer> pool = new ArrayDeque<Transformer>();

  private final Rect bounds = new Rect();
  private boolean cartesian;
  private double xMin, xMax, yMin, yMax;

  private Transformer() {
  }

  public static Transformer of(ChartKind kind, Rect bounds, Axis xAxis, Axis yAxis) {
    Transformer t;
    synchronized (pool) {
      t = pool.isEmpty() ? new Transformer() : pool.pop();
    }
    t.bounds.set(bounds);
    t.cartesian = kind != ChartKind.None;
    if (t.cartesian) {
      t.xMin = xAxis.getScale().getMin();
      t.xMax = xAxis.getScale().getMax();
      t.yMin = yAxis.getScale().getMin();
      t.yMax = yAxis.getScale().getMax();
    }
    return t;
  }

  /// A transformer for the plot rectangle of the dataset as last laid out.
  public static Transformer create(Dataset dataset) {
    return of(ChartKind.Cartesian, dataset.getPlotBounds(), dataset.getPrimaryAxis(), dataset.getSecondaryAxis());
  }

  public static void recycle(Transformer transformer) {
    synchronized (pool) {
      pool.push(transformer);
    }
  }

  final float pixelX(double x) {
    // With left 100, width 200 and a 0..10 scale, x 5 maps to 100 + 0.5 × 200 = 200.
    return cartesian ? (float) (bounds.left + (x - xMin) / (xMax - xMin) * bounds.width()) : (float) x;
  }

  final float pixelY(double y) {
    return cartesian ? (float) (bounds.bottom - (y - yMin) / (yMax - yMin) * bounds.height()) : (float) y;
  }

  public void map(double x, double y, PointF result) {
    result.set(pixelX(x), pixelY(y));
  }

  public void transform(double x, double y, PointF result) {
    map(x, y, result);
  }

  public double invertX(float x, float y) {
    return cartesian ? xMin + (x - bounds.left) * (xMax - xMin) / bounds.width() : x;
  }

  public double invertY(float x, float y) {
    return cartesian ? yMin + (bounds.bottom - y) * (yMax - yMin) / bounds.height() : y;
  }
}
