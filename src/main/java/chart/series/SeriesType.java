package chart.series;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import chart.core.ChartKind;
import chart.style.Align;

import java.util.List;

/// Base of the renderers: draws a series in a plot context and tells how the series takes room.

public abstract class SeriesType {
  /// Width of a bar as a fraction of the spacing between points.
  public static final Option<Float> BAR_WIDTH = Option.of("bar_width", SeriesType.class, Float.class, 0.8f);
  /// Room left between the bars of a group, as a fraction of the spacing.
  public static final Option<Float> BAR_GAP = Option.of("bar_gap", SeriesType.class, Float.class, 0f);
  /// Spacing used when the points give none.
  public static final Option<? extends Number> DEFAULT_VALUE = Option.of("default_value", SeriesType.class, Double.class, 1.0);
  /// Stacked series only stack on series of the same group.
  public static final Option<String> GROUP_KEY = Option.of("group_key", SeriesType.class, String.class, "");
  public static final Align DEFAULT_ALIGN = Align.Center;

  public abstract void draw(PlotContext ctx);

  public boolean hasArea() {
    return false;
  }

  public boolean hasFill() {
    return false;
  }

  public boolean isCentered() {
    return false;
  }

  public boolean isGrouped() {
    return false;
  }

  public boolean isStacked() {
    return false;
  }

  /// Whether x runs up the screen and y across it.
  public boolean isInverted() {
    return false;
  }

  /// An overlay series is drawn over the others instead of stacking on them.
  public boolean isOverlay() {
    return false;
  }

  public ChartKind getKind() {
    return ChartKind.Cartesian;
  }

  /// A fixed range of values for the series, or null to take it from the points.
  public Range defaultRange(Series series) {
    return null;
  }

  /// The x range of the points.
  public Range computePrimaryRange(Series series) {
    List<DataPoint> points = series.getPointView();
    if (points.isEmpty())
      return null;
    // Takes the first and last point, so the points must already be sorted by x.
    return new Range(points.get(0).getX(), points.get(points.size() - 1).getX());
  }

  /// The y range of the points; filled types reach down to 0.
  public Range computeSecondaryRange(Series series) {
    Range fixed = defaultRange(series);
    // A fixed range wins over the points, even for an empty series.
    if (fixed != null)
      return fixed;
    List<DataPoint> points = series.getPointView();
    if (points.isEmpty())
      return null;
    // The style index picks which y value of each point is read.
    int index = series.getStyle().index;
    // Filled types start both ends at 0, so y values 3 to 7 give 0..7; other types give 3..7.
    double min = hasArea() ? 0 : Double.MAX_VALUE, max = hasArea() ? 0 : -Double.MAX_VALUE;
    for (DataPoint p : points) {
      min = Math.min(min, p.getY(index));
      max = Math.max(max, p.getY(index));
    }
    return new Range(min, max);
  }

  /// Where a label of the point is anchored; the point itself unless a type says otherwise.
  protected void computeAnchor(PlotContext ctx, DataPoint data, int index, PointF anchor) {
    ctx.mapPoint(data.getX(), data.getY(index), anchor);
  }

  /// Called before and after the type draws in a context.
  public void attach(PlotContext ctx) {
  }

  public void detach(PlotContext ctx) {
  }

  /// Draws the legend symbol of a series or point in the rectangle.
  public final void draw(Canvas canvas, Rect bounds, Element element) {
    drawLegend(canvas, bounds, element);
  }

  protected void drawLegend(Canvas canvas, Rect bounds, Element element) {
    drawLegendSymbol(canvas, bounds, element, DEFAULT_ALIGN, true);
  }

  /// Draws a filled box, or a line placed by the vertical alignment, in the element's colour.
  protected final void drawLegendSymbol(Canvas canvas, Rect bounds, Element element, Align align, boolean filled) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(element.getPaintColor());
    if (filled) {
      // A filled symbol ignores the line width and the alignment.
      canvas.drawRect(bounds, paint);
      return;
    }
    paint.setStrokeWidth(element.get(Element.LINE_WIDTH));
    // Near draws along the top edge, Far along the bottom, anything else through the middle.
    float y = align == Align.Near ? bounds.top : align == Align.Far ? bounds.bottom : bounds.exactCenterY();
    canvas.drawLine(bounds.left, y, bounds.right, y, paint);
  }

  /// The first index in lo..hi of the x-sorted points whose x is not below from; hi + 1 if none.
  public static int findStartIndex(List<DataPoint> points, double from, double to, int lo, int hi) {
    // With x values 1, 3, 5, 7 over 0..3: from 4 gives 2, from 8 gives 4.
    int end = hi + 1;
    while (lo <= hi) {
      // The unsigned shift keeps the midpoint right even if lo + hi passes Integer.MAX_VALUE.
      int mid = (lo + hi) >>> 1;
      if (points.get(mid).getX() < from)
        lo = mid + 1;
      else
        hi = mid - 1;
    }
    return Math.min(lo, end);
  }

  /// The last index in lo..hi of the x-sorted points whose x is not above to; lo - 1 if none.
  public static int findEndIndex(List<DataPoint> points, double from, double to, int lo, int hi) {
    // With x values 1, 3, 5, 7 over 0..3: to 4 gives 1, to 0 gives -1.
    int start = lo - 1;
    while (lo <= hi) {
      int mid = (lo + hi) >>> 1;
      if (points.get(mid).getX() > to)
        hi = mid - 1;
      else
        lo = mid + 1;
    }
    return Math.max(hi, start);
  }
}
