package chart.series;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;

import chart.render.TypeFactory;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/// Implements an object for drawing series.
/// It handles rendering, manipulating and calculation of the visual information for the current series.
/// It also acts as holder for the associated values that are displayed on the charts

public final class Series extends Element implements Styled {
  private final PointList pointList; /// the list of points attached to serie
  private Defaults style = Defaults.DEFAULT; ///holds the style of the series  
  private SeriesType type = TypeFactory.defaultType(); /// The type of serie
  private Plot plot = null; /// allows access to the plot instance the series is attached to
  private String areaName = null; /// used by the series to specify the name on area holding the chart
  private String legendName = null; /// used as secondary index to identify the legend of series

  /// Used as cache that stores the primaryAxis used by the layout engine
  private Axis primaryAxisCache;
  /// used as cache that stores the secondaryAxis used by layout engine.
  private Axis secondaryAxisCache;
  
  private Range primaryRange = null; /// Holds the series range associated with the primary axis
  private Range secondaryRange = null; /// Holds the series range associated with the secondary axis
  
  /// Helper used to store points sorted by x
  private final SortedPoints sortedPoints = new SortedPoints();
  /**
   * Read-only view of the sorted copy; callers change points through getPoints.
   */
  private final List<DataPoint> pointsView = Collections.unmodifiableList(sortedPoints);

  private String name;  
  private boolean enabled = true; /// Indicates if the current series is enabled or disabled

  public Series() {
    this((String)null);
  }  
  
  public Series(SeriesType type) {
    this(null, type);
  }
  
  public Series(String name) {
    this(name, TypeFactory.defaultType());
  }

  public Series(String name, SeriesType type) {
    if (type == null)
      throw new InvalidParameterException("type");

    this.name = name;
    pointList = new PointList(this);        
    this.type = type;
  }
    
  public Series(String name, Class<? extends SeriesType> type) {
    this(name, TypeFactory.typeOf(type));
  }
  
  /// Called as result of chage to attribute
  /// @param key Identifies the key for the attribute
  /// @param oldValue The old attribute value
  /// @param newValue The new attribute object
  @Override
  protected final void onChanged(int key, Object oldValue, Object newValue) {
    super.onChanged(key, oldValue, newValue);
    invalidateCache();
  }
  
  /// occures when the series is added or removed from the plot
  @Override
  protected final void onPlotChanged(Plot oldPlot) {
    super.onPlotChanged(oldPlot);
    // The points are told about the plot change before the series updates its own plot reference.
    for(DataPoint pt : pointList)
      pt.onPlotChanged(oldPlot);      
    invalidateCache();
    
    // The argument is the plot left behind; the field takes the plot the series now belongs to.
    this.plot = getAttachedPlot();
    invalidateCache();
  }
  /// gets the major axis used for the current series, based on current type
  public final Axis getFirstAxis() {
    if (type.isInverted())
      return this.getSecondaryAxis();
    return this.getPrimaryAxis();
  }
  
  /// gets the secondary axis used for rendering the series
  public final Axis getSecondAxis() {
    if (type.isInverted())
      return this.getPrimaryAxis();
    return this.getSecondaryAxis();
  }
  
  protected final Dataset getDataset() {
    if (plot != null && plot.getDatasets().size() > 0) {
      NamedList<Dataset> datasets = plot.getDatasets();
      // With no area name the first dataset is used; a name that is not found gives whatever
      // getByName returns.
      return areaName == null ? datasets.get(0): datasets.getByName(areaName);
    }
    return null;
  }
      
  protected final Legend findLegendEntry() {
    if (plot != null && plot.getLegends().size() > 0) {
      NamedList<Legend> legends = plot.getLegends();
      return legendName == null ? legends.get(0): legends.getByName(legendName);
    }
    return null;    
  }
  
  protected final Direction getDefaultOrientation() {
    return plot == null? Direction.DEFAULT: plot.getDirection();
  }
  
  /// The style of the series
  public final Defaults getStyle() {
    return style;
  }

  public final PointList getPoints() {
    return pointList;
  }
  public final List<DataPoint> getPointView() {
    return pointsView;
  }

  /// The series type
  public final SeriesType getType() {
    return type;
  }

  /// gets the primary axis associated witht he series used to contain the values on a reasonable range
  public final Axis getPrimaryAxis() {    
    // Cached once a non-null axis is found; while there is no dataset the lookup is tried again on
    // every call.
    if (this.primaryAxisCache == null) {
      Dataset dataset = getDataset();
      this.primaryAxisCache = dataset == null ? null: dataset.getPrimaryAxis();
    }
    return this.primaryAxisCache;
  }

  @Override
  public final void setName(String value) {
    // The series list is told about the rename before the stored name changes.
    if (plot != null)
      plot.getSeriesList().rename(value);
    this.name = value;
  }
  protected final Range getPrimaryRange() {
    if (primaryRange == null)
      primaryRange = type.computePrimaryRange(this);    
    return primaryRange;
  }

  @Override
  protected final Plot getHolder() {
    return plot;
  }  
  
  /// gets the secondary axis associated with the series used to contain the values on the chart
  public final Axis getSecondaryAxis() {
    if (this.secondaryAxisCache == null) {
      Dataset dataset = getDataset();
      this.secondaryAxisCache = dataset == null ? null: dataset.getSecondaryAxis();
    }
    return this.secondaryAxisCache;
  }

  protected final Range getSecondaryRange() {
    if (secondaryRange == null)
      secondaryRange = type.computeSecondaryRange(this);
    return secondaryRange;
  }
  
  protected final void invalidateCache() {
    primaryRange = null;
    secondaryRange = null;    
    primaryAxisCache = null;
    secondaryAxisCache = null;
    Dataset dataset = getDataset();
    if (dataset != null)
      dataset.invalidate(3);    
  }
    
  final static class SortedPoints extends Vector<DataPoint> {    
    public final void sort(Comparator<? super DataPoint> comparator) {
      // Sorts only the live elements, leaving unused capacity alone.
      Arrays.sort(elementData, 0, elementCount, (Comparator) comparator);
    }
    
    /**
     * Copies the list into the backing array, growing it only when too small; stale slots past the
     * count are not cleared.
     */
    final void replaceWith(final List<DataPoint> backend) {
      elementCount = backend.size();
      if (elementData.length < elementCount)
        elementData = new DataPoint[elementCount];
      for(int i = elementCount - 1; i >= 0; --i)
        elementData[i] = backend.get(i);        
    }
  }

  /// gets a value indicating whatever the series is enabled or disabled.
  public final boolean isEnabled() {
    return enabled;
  }
  
  /// Called when adding points to the series.
  protected final void onPointChanged(DataPoint point, DataPoint old) {    
    if (old != null)
      sortedPoints.remove(old);
    
    if (point != null) {
      // Equal elements put the new point just after the match found, so the sorted copy stays
      // ordered without a full sort.
      int index = Collections.binarySearch(sortedPoints, point, DataPoint.ORDER);
      sortedPoints.add((index < 0) ? -index - 1: index + 1, point);    
    }
    // Two nulls come from a clear of the point list.
    if (point == null && old == null)
      sortedPoints.clear();    
    
    // These two fields are also reset by invalidateCache; the dataset and plot invalidation is the
    // extra work done there.
    primaryRange = null;
    secondaryRange = null;
    if (plot != null)
      plot.markDirty(32);
    invalidateCache();
  }
      
  protected final void onPointsReplaced(List<DataPoint> backend) {
    sortedPoints.replaceWith(backend);  
    sortedPoints.sort(DataPoint.ORDER);    
    
    primaryRange = null;
    secondaryRange = null;
    if (plot != null)
      plot.markDirty(32);
    invalidateCache();
  }
  
  /// Gets the name of the series.
  @Override
  public final String getName() {
    return this.name;
  }
  
  /// Alters the series type to the specified parameter call.
  public final void setType(SeriesType type) {    
    if (type == null)
      throw new InvalidParameterException("type");

    if (this.type != type) {
      this.type = type;
      this.invalidateCache();
    }
  }
 
  /// Reads the index of the series within the series collection.
  /// @return Current positioning index of the series within the plot.
  @Override
  protected final Integer getIndex() {
    Integer result = super.getIndex();
    if (result == null && plot != null) {
      try {
        result = plot.getDirection().valueAt(plot.getSeriesList().indexOf(this));
      } catch(NullPointerException ex) {
        Log.i("ss", ex.getMessage());
      }    
    }
    return result;
  }
      
  @Override
  protected final void parseAttribute(Resources resources, String name, int a, AttributeSet set) {
    if ("name".equalsIgnoreCase(name))
      this.name = set.getAttributeValue(a);
    else if ("area".equalsIgnoreCase(name))
      this.areaName = set.getAttributeValue(a);
    else if ("legend".equalsIgnoreCase(name))
      this.legendName = set.getAttributeValue(a);
    else if ("type".equalsIgnoreCase(name))
      setType(TypeFactory.fromName(set.getAttributeValue(a)));
    else if ("random".equalsIgnoreCase(name)) {
      // Defaults to 10 random points in 0 to 99, placed at x positions 0, 1, 2 and so on.
      int count = set.getAttributeIntValue(a, 10);      
      Random r = new Random();
      for(int i = 0; i < count; i++)
        pointList.addPoint(i, r.nextInt(100));        
    }
    else if ("points".equalsIgnoreCase(name)) {      
      // A limit of -1 keeps empty entries, and parseDouble throws on them.
      String[] values = set.getAttributeValue(a).split(",", -1);

      // Suspended so the owner re-sorts once at the end instead of once per value.
      pointList.suspend();
      for(int i = 0; i < values.length; i++)
        pointList.addPoint(i, Double.parseDouble(values[i]));
      pointList.resume();
    }
    else
      super.parseAttribute(resources, name, a, set);    
  }

  /// Drawable that renders the owning series or point through its series type.
  public static final class SeriesDrawable extends Drawable {
    /// Used to indiciate to the renderer of the type of the drawing
    private final Element owner;
    private int width;
    private int height;
    
    public SeriesDrawable(Element attributes) {
      // Default intrinsic size is 10 by 10.
      this(attributes, 10, 10);
    }
    
    public SeriesDrawable(Element attributes, int width, int height) {
      if (attributes == null)
        throw new IllegalArgumentException("attributes");
      this.owner = attributes;
      this.width = width;
      this.height = height;
    }
    
    @Override
    public final void draw(Canvas canvas) {
      Series series = null;
      // A point with no series draws nothing.
      if (owner instanceof DataPoint)
        series = ((DataPoint)owner).getSeries();
      else if (owner instanceof Series)
        series = (Series)owner;
      if (series != null)
        series.getType().draw(canvas, this.getBounds(), owner);
    }
    @Override
    public final int getIntrinsicHeight() {
      return this.height;
    }
    @Override
    public final int getIntrinsicWidth() {
      return this.width;
    }
    @Override
    public final int getOpacity() {
      // UNKNOWN, since how opaque the output is depends on the series type.
      return PixelFormat.UNKNOWN;
    }
    @Override
    public final void setAlpha(int alpha) {
    }
    @Override
    public final void setColorFilter(ColorFilter cf) {
    }    
  }
}
