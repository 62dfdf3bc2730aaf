package chart.series;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import chart.core.ChartKind;

import java.util.List;

/// Holds the state used while plotting a single series.

public final class PlotContext {
  /// Cached range for reuse on the fly
  private Range cachedRange = null;
  private final PointF scratchPoint = new PointF();
  
  /// The canvas which is drawn upon within the track 
  public final Canvas canvas;
  /// The series associated with the current track
  public final Series series;
  /// The element type for the current track
  public final SeriesType plotArea;
  /// the property inverted for a track is based on the element type
  public final boolean inverted;
  /// Identifies this chart kind
  public final ChartKind kind;
  /// The primary axis for the current context
  public final Axis primaryAxis;
  /// The secondary axis for this context
  public final Axis secondaryAxis;
  /// The dataset the track is currently operating on
  public final Dataset dataset;
  /// The chart node is the actual chart object that is currently processed by the track
  public final Plot config;
  /// The bounds rectangle of the track.
  public final Rect bounds;
  /// switch indicates that clipping should be performed for the canvas during the track paint process
  public final boolean clipped;
  /// The x axis attached to the series. It might be either the primaryAxis or secondaryAxis depending on inverted setting.
  public final Axis xAxis;
  /// The y axis attached to the series. It might be either the primaryAxis or the secondaryAxis depending on the inverted setting.
  public final Axis yAxis;

  private final Transformer transformer;
  /// Initialises a new instance of track for the specified parameters.
  /// @param canvas Specifies the canvas that track will paint on.
  /// @param series Specifies the series being plotted.
  /// @param bounds Specifies the region of track to be displayed.
  private PlotContext(Canvas canvas, Series series, Rect bounds) {
    this.canvas = canvas;
    this.series = series;    
    this.plotArea = series.getType();
    this.inverted = this.plotArea.isInverted();
    this.kind = plotArea.getKind();
    this.primaryAxis = series.getPrimaryAxis();
    this.secondaryAxis = series.getSecondaryAxis();
    this.dataset = series.getDataset();
    this.config = series.getHolder();
    this.bounds = bounds;

    // Clipping needs a holder with clipping turned on and an enabled series.
    this.clipped = config != null && config.isClipping() && this.series.isEnabled();
    // Any kind other than None needs both axes; building the transformer depends on them.
    if (kind != ChartKind.None && (primaryAxis == null || secondaryAxis == null))
      throw new IllegalArgumentException("Current type requires axes");
    // When the type is inverted the axes swap roles, so xAxis is the secondary axis.
    this.xAxis = inverted ? this.secondaryAxis: this.primaryAxis;
    this.yAxis = inverted ? this.primaryAxis: this.secondaryAxis;
    // The transformer is taken from a shared pool and goes back through release.
    this.transformer = Transformer.of(this.kind, this.bounds, this.primaryAxis, this.secondaryAxis);
  }
  
  /// Used to build a new instance of the local track
  public static PlotContext create(Canvas canvas, Series series, Rect bounds) {
    return new PlotContext(canvas, series, bounds);
  }
  
  /// Allocates a range describing the space (domain or extent on x) required by the series in context
  /// @param series is the current series being queried
  /// @param plotArea is the type of the series used to calculate the spacing
  /// @param dataset is the current dataset worked upon.
  /// @return the range occupied by the series for the given type
  public static Range computeRange(Series series, SeriesType plotArea, Dataset dataset) {
    float width = series.getProperty(SeriesType.BAR_WIDTH),
        gap = series.getProperty(SeriesType.BAR_GAP);            
    double spacing;
    // determine the position of the current bar              
    double low = -width / 2, high = width / 2;              
    // if the type is a grouped bar the calc the position of this bar.

    if (plotArea.isGrouped()) {
      // calculate the position of each serie based on the current width
      List<Dataset.Slot> groups = dataset.getSlots();
      int count = groups.size();          
      if (count > 1) {
        // get the position of the current serie
        int slot = groups.indexOf(new Dataset.Slot(series));
        // calculate the new position
        double slice = ((high - low) - gap) / count;
        // Each slot moves by one slice plus an equal share of the gap; with the numbers above,
        // slot 1 moves by 0.3, so its low is -0.1 and its high 0.1.
        double offset = (gap / (count - 1) + slice) * slot; 
        low += offset;
        high = slice + low;
      }
    }

    // recover the real space containing the points within the dataset
    if ((spacing = dataset.getSpacing()) == Double.MAX_VALUE)
      spacing = series.getProperty(SeriesType.DEFAULT_VALUE).floatValue();
    // The bar range is given in fractions of the spacing and is scaled here into domain units.
    return new Range(low * spacing, high * spacing);
  }
  
  /// Calculates the level of a specific point in a preceeding stack.
  /// When using a stacked grid, series beyond the current series are ignored in the calculation.
  /// @param point Specifies the point whose stack level should be returned.
  /// @param axis Selects which value of the points is summed.
  /// @param percent Specifies if the point's own value should be included in the return value.
  /// @return The calculated stack level for the specified point. 
  public static double computeValue(Dataset dataset,
      Series series, DataPoint point, int axis, boolean percent) {
    double offset = 0.0, total = 0.0;
    boolean stacked;

    double index = point.getX();
    // When percent is true the point's own value is counted in the result.
    double value = percent ? point.getValue(axis) : 0.0;
    offset += value;           
  
    stacked = !series.getType().isOverlay();
    String group = series.getProperty(SeriesType.GROUP_KEY);      
    for (final Series c : dataset.series) {
      // if either the current point is reached or 
      // one of the charts that appear befor it in the index
      // then summing the value from points with the same
      // series set to be sumbed up
      if (series == c) {
        offset += total;
        // In stacked mode only the series before this one add to the level, so the loop ends once
        // this series is reached.
        if (stacked)
          break;          
      }

      if (series != c || !stacked) {
        String group2 = c.getProperty(SeriesType.GROUP_KEY);      
        // Only stacking series in the same group count, and for each only its first point at this
        // point's x.
        if (c.getType().isStacked() && group2.equals(group))
          for (final DataPoint p : c.getPoints())
            if (p.getX() == index) {
              total += p.getValue(axis);
              break;
            }
      }      
    }                     
    // Stacked mode adds the second axis offset; otherwise the result is a percentage of the group
    // total, which is infinite or NaN when the total is zero.
    return stacked ? offset + series.getSecondAxis().getOffset() : offset * 100.0 / total;
  }
  final void release() {
    Transformer.recycle(transformer);
  }
  
  public final void addPathRegion(Path path, Rect bounds, Object context) {
    final Region region = new Region(bounds);
    // The bounds region clips the path, so the hit area never reaches outside the bounds.
    region.setPath(path, region);
    this.dataset.regions.put(region, context);    
  }
  public final void addRectRegion(RectF bounds, Object context) {
    Rect rect = new Rect();
    bounds.round(rect);    
    this.dataset.regions.put(new Region(rect), context);    
  }
          
  /// Attaches this context to the series type.
  protected final void attachSeries() {
    plotArea.attach(this);    
  }
  /// Detaches this context from the series type.
  protected final void detachSeries() {
    plotArea.detach(this);    
  }
  
  /// Translates a domain point to a point in pixels.
  /// @param x Specifies the domain x value to translate.
  /// @param y Specifies the domain y value to translate.
  /// @return The point in pixels at the specified domain co-ordinates.
  public final PointF toPoint(double x, double y) {
    PointF result = new PointF();
    // An inverted type swaps the domain coordinates before mapping, matching the xAxis and yAxis
    // swap.
    double rx = inverted ? y: x;
    double ry = inverted ? x: y;
    transformer.map(rx, ry, result);
    return result;
  }
  
  public final void mapPoint(double x, double y, PointF result) {
    if (inverted) {
      transformer.map(y, x, result);
    } else {
      transformer.map(x, y, result);
    }
  }
  public final void mapRect(double x1, double y1, double x2, double y2, RectF result) {
    // The scratch point is reused for both corners, so this method must not run on two threads at
    // once.
    mapPoint(x1, y1, scratchPoint);
    result.left = scratchPoint.x;
    result.top = scratchPoint.y;

    mapPoint(x2, y2, scratchPoint);
    result.right = scratchPoint.x;
    result.bottom = scratchPoint.y;
    // Sorting keeps left no greater than right and top no greater than bottom, whatever the axis
    // direction.
    result.sort();
  }
  
  /// Gets the range of the area covered by the series, computed once and cached.
  /// @return The horizontal range of the area covered by the series.
  public final Range getRange() {    
    // Computed once for this context; nothing here clears it, so a new context is needed after
    // changes.
    if (cachedRange == null)
      cachedRange = computeRange(series, plotArea, dataset);
    return cachedRange;
  }

  /// Called from points in order to render data depending on the series grouping, stacking setting.
  ///  @param p Specify the point for which the stacking level is to be returned.
  ///  @return The stacking level for a series at this point.
  public final double getStackedValue(DataPoint p, int axis, boolean self) {
    return computeValue(dataset, series, p, axis, self);
  }

  public final boolean containsPoint(float x, float y) {
    // The float coordinates are truncated toward zero before the bounds test.
    return this.bounds.contains((int)x, (int)y); 
  }
  
  public final boolean intersects(float l, float t, float r, float b) {
    return (Math.min(l, r) < this.bounds.right
        && Math.max(l, r) > this.bounds.left)
        &&
        (Math.min(t, b) < this.bounds.bottom
        && Math.max(t, b) > this.bounds.top);
  }
}
