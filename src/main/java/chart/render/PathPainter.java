package chart.render;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import chart.series.DataPoint;
import chart.series.Element;
import chart.series.PlotContext;
import chart.series.Series;

/// Paints the paths and rectangles of a renderer in the colours and line widths of the series and
/// points, between begin and end.

public final class PathPainter {
  private final Paint paint = new Paint();
  /**
   * Set only between begin and end; a draw call outside that pair throws NullPointerException.
   */
  private PlotContext ctx;

  public void begin(PlotContext context) {
    ctx = context;
    // The Paint is shared, so reset clears whatever the previous renderer left on it.
    paint.reset();
    // With no config, anti-aliasing stays on.
    paint.setAntiAlias(context.config == null || context.config.isAntiAlias());
  }

  public void end() {
    ctx = null;
  }

  private Paint use(Element element, Paint.Style style, int alpha) {
    paint.setStyle(style);
    paint.setColor(element.getPaintColor());
    if (alpha < 255)
      paint.setAlpha(paint.getAlpha() * alpha / 255);
    paint.setStrokeWidth(element.get(Element.LINE_WIDTH));
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);
    return paint;
  }

  public void fillPath(Path path, Series series) {
    ctx.canvas.drawPath(path, use(series, Paint.Style.FILL, 255));
  }

  public void strokePath(Path path, Series series) {
    ctx.canvas.drawPath(path, use(series, Paint.Style.STROKE, 255));
  }

  public void fillRect(RectF rect, DataPoint point) {
    ctx.canvas.drawRect(rect, use(point, Paint.Style.FILL, 255));
  }

  /// Fills the closed area under a curve, lighter than the curve itself.
  public void fillSegment(Path path, Series series) {
    ctx.canvas.drawPath(path, use(series, Paint.Style.FILL, 128));
  }

  /// Strokes the curve that bounds a filled area.
  public void fillBaseline(Path path, Series series) {
    ctx.canvas.drawPath(path, use(series, Paint.Style.STROKE, 255));
  }
}
