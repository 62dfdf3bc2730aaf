/*
 * The view serves as its own Plot, handing its areas, series and legend lists back through the
 * Plot getters. Both constructors add one area named "MainArea". On every layout and draw, each
 * area is given the view's rectangle minus its padding. Change notifications from areas come back
 * through markDirty.
 */
package chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import chart.series.Dataset;
import chart.series.Direction;
import chart.series.Legend;
import chart.series.NamedList;
import chart.series.Plot;
import chart.series.Series;

/// The chart view: holds the areas, series and palette of a plot, lays the areas out inside its
/// padding and draws them.

public class SyncScheduler extends View implements Plot {
  /**
   * Each list is built with this view as its plot. Areas reach the single series list through the
   * plot, then pick out their own series from it.
   */
  private final NamedList<Dataset> areas = new NamedList<Dataset>(this);
  private final NamedList<Series> series = new NamedList<Series>(this);
  private final NamedList<Legend> legends = new NamedList<Legend>(this);
  /**
   * This rectangle is reused on each layout rather than allocated anew.
   */
  private final Rect content = new Rect();
  private Direction palette = Direction.DEFAULT;

  public SyncScheduler(Context context) {
    super(context);
    // This step means the area list is never empty after construction, whichever constructor runs.
    areas.add(new Dataset("MainArea"));
  }

  public SyncScheduler(Context context, AttributeSet attrs) {
    super(context, attrs);
    areas.add(new Dataset("MainArea"));
  }

  /// The chart areas; the first one is made with the view.
  public NamedList<Dataset> getAreas() {
    return areas;
  }

  public NamedList<Series> getSeries() {
    return series;
  }

  public void setPalette(Direction value) {
    palette = value;
    invalidate();
  }

  @Override
  public NamedList<Dataset> getDatasets() {
    return areas;
  }

  @Override
  public NamedList<Legend> getLegends() {
    return legends;
  }

  @Override
  public NamedList<Series> getSeriesList() {
    return series;
  }

  @Override
  public Direction getDirection() {
    return palette;
  }

  @Override
  public void markDirty(int flags) {
    // The flags are ignored, so Dataset.invalidate with 1, 2 or 3 all cause the same full redraw.
    // postInvalidate can be called from outside the UI thread.
    postInvalidate();
  }

  @Override
  public boolean isClipping() {
    return true;
  }

  @Override
  public boolean isAntiAlias() {
    return true;
  }

  private void layoutAreas() {
    // For example, a 400×300 view with 10 px padding on every side gives (10, 10, 390, 290).
    content.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
    // Every area gets the same rectangle, so several areas overlap rather than splitting the
    // space.
    for (Dataset area : areas)
      area.layout(content);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    layoutAreas();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The layout is repeated here so that axis strips are measured against the current labels,
    // even when the series changed after the last onLayout.
    layoutAreas();
    // Areas are drawn in list order, so later ones paint over earlier ones.
    for (Dataset area : areas)
      area.draw(canvas);
  }
}
