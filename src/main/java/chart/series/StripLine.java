package chart.series;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/// A band filled across the plot between two values of an axis; with a width set it repeats every
/// width units, each band offset units wide.

public final class StripLine {
  private Drawable fill;
  private double start;
  private double end;
  private double width;
  private double offset;

  public void setFill(Drawable value) {
    fill = value;
  }

  public void setStart(double value) {
    start = value;
  }

  public void setEnd(double value) {
    end = value;
  }

  public void setWidth(double value) {
    width = value;
  }

  public void setOffset(double value) {
    offset = value;
  }

  /// Draws the bands over the plot rectangle; vertical bands for the x axis, horizontal ones for y.
  final void draw(Canvas canvas, Transformer transformer, Rect plot, boolean vertical) {
    if (fill == null)
      return;
    // Without a positive width the band is drawn once, from start to end.
    if (width <= 0) {
      drawBand(canvas, transformer, plot, vertical, start, end);
      return;
    }
    // With start 0, end 10, width 4 and offset 1 the bands are 0..1, 4..5 and 8..9.
    for (double s = start; s < end; s += width)
      drawBand(canvas, transformer, plot, vertical, s, Math.min(s + offset, end));
  }

  private void drawBand(Canvas canvas, Transformer transformer, Rect plot, boolean vertical,
      double from, double to) {
    float a = vertical ? transformer.pixelX(from) : transformer.pixelY(from);
    float b = vertical ? transformer.pixelX(to) : transformer.pixelY(to);
    // A band thinner than a pixel still shows as a one pixel line.
    int lo = Math.round(Math.min(a, b)), hi = Math.max(Math.round(Math.max(a, b)), lo + 1);
    // Clamped to the plot so bands reaching past the axis range stop at its edge.
    if (vertical)
      fill.setBounds(Math.max(lo, plot.left), plot.top, Math.min(hi, plot.right), plot.bottom);
    else
      fill.setBounds(plot.left, Math.max(lo, plot.top), plot.right, Math.min(hi, plot.bottom));
    // A band wholly outside the plot clamps to an empty rectangle and is skipped.
    if (!fill.getBounds().isEmpty())
      fill.draw(canvas);
  }
}
