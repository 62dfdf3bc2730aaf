package chart.series;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/// A chart area: an x and a y axis, the series drawn against them, a background and padding.

public final class Dataset extends Element {
  private final Axis xAxis = new Axis(this, true);
  private final Axis yAxis = new Axis(this, false);
  private final Rect bounds = new Rect();
  private final Rect plotBounds = new Rect();
  private final Rect padding = new Rect();
  private Drawable background;

  /// The series of the plot drawn in this area.
  public final Iterable<Series> series = new Iterable<Series>() {
    // Filtered again from the plot's list on each iteration, so series added, removed or moved to
    // another area show at once.
    @Override
    public Iterator<Series> iterator() {
      List<Series> result = new ArrayList<Series>();
      for (Series s : getSeriesList())
        if (s.getDataset() == Dataset.this)
          result.add(s);
      return result.iterator();
    }
  };

  /// Hit regions of the drawn points and bars, filled while drawing with clipping on.
  public final Map<Region, Object> regions = new HashMap<Region, Object>();

  /// The position of a grouped series among the grouped series of an area.
  public static final class Slot {
    private final Series series;

    public Slot(Series series) {
      this.series = series;
    }

    @Override
    public boolean equals(Object other) {
      // Slots are equal only for the same series object; hashCode uses identity to match.
      return other instanceof Slot && ((Slot) other).series == series;
    }

    @Override
    public int hashCode() {
      return System.identityHashCode(series);
    }
  }

  public Dataset(String name) {
    setName(name);
  }

  @Override
  protected Plot getHolder() {
    return getAttachedPlot();
  }

  public Axis getXAxis() {
    return xAxis;
  }

  public Axis getYAxis() {
    return yAxis;
  }

  public Axis getPrimaryAxis() {
    return xAxis;
  }

  public Axis getSecondaryAxis() {
    return yAxis;
  }

  /// The series list of the plot; empty while the area is in no plot.
  public NamedList<Series> getSeriesList() {
    Plot plot = getHolder();
    // A new unowned list on each call, so adding to it adds nothing to any plot.
    return plot == null ? new NamedList<Series>(null) : plot.getSeriesList();
  }

  public List<Slot> getSlots() {
    List<Slot> slots = new ArrayList<Slot>();
    for (Series s : series)
      if (s.getType().isGrouped())
        slots.add(new Slot(s));
    return slots;
  }

  /// The smallest distance between neighbouring x values of a series, or Double.MAX_VALUE.
  public double getSpacing() {
    // Gaps are taken in list order and only positive ones count: duplicates and backward steps are
    // skipped, and fewer than two distinct x values leave Double.MAX_VALUE.
    double spacing = Double.MAX_VALUE;
    for (Series s : series) {
      List<DataPoint> points = s.getPointView();
      for (int i = 1; i < points.size(); i++) {
        double gap = points.get(i).getX() - points.get(i - 1).getX();
        if (gap > 0)
          spacing = Math.min(spacing, gap);
      }
    }
    return spacing;
  }

  public void setBackground(Drawable value) {
    background = value;
    invalidate(1);
  }

  public void setPadding(int left, int top, int right, int bottom) {
    padding.set(left, top, right, bottom);
    invalidate(1);
  }

  /// The whole area, axes included, as last laid out.
  public Rect getBounds() {
    return bounds;
  }

  final Rect getPlotBounds() {
    return plotBounds;
  }

  /// Asks the plot to redraw the area.
  public void invalidate(int flags) {
    Plot plot = getHolder();
    if (plot != null)
      plot.markDirty(flags);
  }

  public void update() {
    invalidate(2);
  }

  public void refresh() {
    invalidate(3);
  }

  /// Places the area in the rectangle: padding first, then the axis strips, the plot in the rest.
  public void layout(Rect area) {
    bounds.set(area);
    plotBounds.set(area.left + padding.left, area.top + padding.top,
        area.right - padding.right, area.bottom - padding.bottom);
    // The x axis takes its strip first, so the y axis strip starts from a plot already shortened
    // by the x strip.
    for (Axis axis : new Axis[] {xAxis, yAxis}) {
      int size = axis.measure();
      Rect r = axis.getBounds();
      r.set(plotBounds);
      switch (axis.getPosition()) {
        case Top: r.bottom = r.top + size; plotBounds.top = r.bottom; break;
        case Bottom: r.top = r.bottom - size; plotBounds.bottom = r.top; break;
        case Left: r.right = r.left + size; plotBounds.left = r.right; break;
        case Right: r.left = r.right - size; plotBounds.right = r.left; break;
      }
    }
    // The x strip was cut before the y axis took its side, so it must be narrowed to the final
    // plot width.
    fitAxes();
  }

  /// Lines the strip of each axis up with the plot along the plot's side.
  private void fitAxes() {
    Rect x = xAxis.getBounds(), y = yAxis.getBounds();
    x.left = plotBounds.left;
    x.right = plotBounds.right;
    y.top = plotBounds.top;
    y.bottom = plotBounds.bottom;
    Axis.Position p = yAxis.getPosition();
    if (p == Axis.Position.Right)
      y.left = plotBounds.right;
    else
      y.right = plotBounds.left;
  }

  /// Draws the background, strip lines, grid, series and axes of the area.
  public void draw(Canvas canvas) {
    // Hit regions are cleared on every draw, so they hold only what this draw adds.
    regions.clear();
    if (background != null) {
      // The background covers the whole area, axes included, and is drawn even when the plot has
      // no room.
      background.setBounds(bounds);
      background.draw(canvas);
    }
    // With no room for the plot, the grid, series and axes are all skipped.
    if (plotBounds.width() <= 0 || plotBounds.height() <= 0)
      return;
    Transformer transformer = Transformer.create(this);
    xAxis.drawStripLines(canvas, transformer, plotBounds);
    yAxis.drawStripLines(canvas, transformer, plotBounds);
    xAxis.drawGrid(canvas, transformer, plotBounds);
    yAxis.drawGrid(canvas, transformer, plotBounds);
    for (Series s : series) {
      if (!s.isEnabled())
        continue;
      PlotContext ctx = PlotContext.create(canvas, s, plotBounds);
      // Saved per series, so one series' clip never reaches the next one or the axes.
      int saved = canvas.save();
      if (ctx.clipped)
        canvas.clipRect(plotBounds);
      ctx.attachSeries();
      s.getType().draw(ctx);
      ctx.detachSeries();
      ctx.release();
      canvas.restoreToCount(saved);
    }
    // The axes are drawn last, on top of the series.
    xAxis.draw(canvas, transformer, plotBounds);
    yAxis.draw(canvas, transformer, plotBounds);
    // Handed back once the axes are drawn and not used after this point.
    Transformer.recycle(transformer);
  }
}
