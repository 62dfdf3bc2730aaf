package chart.series;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

/// Base of everything a plot holds: an attribute store keyed by Option, a name, a tag and an index.

public abstract class Element {
  public static final Option<Integer> COLOR = Option.of("color", Element.class, Integer.class, null);
  public static final Option<Integer> LINE_WIDTH = Option.of("line_width", Element.class, Integer.class, 2);
  public static final Option<Drawable> MARKER = Option.of("marker", Element.class, Drawable.class, null);

  /**
   * Holds only the element's own values; an entry stored as null still counts as set.
   */
  private final Map<Option<?>, Object> attributes = new HashMap<Option<?>, Object>();
  private String name;
  private Object tag;
  private Integer index;
  /// The plot the element was last attached to through a NamedList.
  private Plot attachedPlot;

  /// Called after an attribute changed.
  protected void onChanged(int key, Object oldValue, Object newValue) {
  }

  /// Called when the element is added to or removed from a plot; gets the plot it leaves.
  protected void onPlotChanged(Plot oldPlot) {
  }

  /// The plot that holds the element.
  protected abstract Plot getHolder();

  final void attach(Plot plot) {
    Plot old = attachedPlot;
    attachedPlot = plot;
    // Runs after the field is updated, so the hook sees the new plot through getAttachedPlot.
    onPlotChanged(old);
  }

  protected final Plot getAttachedPlot() {
    return attachedPlot;
  }

  /// The element whose attributes this one falls back on.
  Element getParent() {
    return null;
  }

  public void setName(String value) {
    this.name = value;
  }

  public String getName() {
    return name;
  }

  protected Integer getIndex() {
    return index;
  }

  public void setIndex(int value) {
    this.index = value;
  }

  public final void setTag(Object value) {
    this.tag = value;
  }

  public final Object getTag() {
    return tag;
  }

  public final <T> void setAttribute(Option<T> option, T value) {
    // old is this element's own previous value, null when it had none, never an inherited one.
    Object old = attributes.put(option, value);
    onChanged(option.key, old, value);
  }

  /// The attribute of this element, else of its parent, else the option's default.
  @SuppressWarnings("unchecked")
  public final <T> T get(Option<T> option) {
    // The first element in the chain that holds the option wins, even with a stored null; the
    // default applies only when none holds it.
    for (Element e = this; e != null; e = e.getParent())
      if (e.attributes.containsKey(option))
        return (T) e.attributes.get(option);
    return option.defaultValue;
  }

  public final <T> T getProperty(Option<T> option) {
    return get(option);
  }

  public final void setColor(int color) {
    setAttribute(COLOR, color);
  }

  public final void setLineWidth(int width) {
    setAttribute(LINE_WIDTH, width);
  }

  public final void setMarkerDrawable(Drawable drawable) {
    setAttribute(MARKER, drawable);
  }

  /// The colour the element is painted in: its own or inherited colour, else its palette colour.
  public final int getPaintColor() {
    Integer color = get(COLOR);
    if (color == null) {
      Element e = this instanceof DataPoint ? getParent() : this;
      color = e instanceof Series ? e.getIndex() : null;
    }
    return color == null ? Color.BLACK : color;
  }

  /// Drops the attributes and the tag so that drawables and data can be collected.
  public void release() {
    // Afterwards get falls back to the parent's values or the option defaults.
    attributes.clear();
    tag = null;
  }

  /// Reads one attribute of an XML declaration; the base knows none.
  protected void parseAttribute(Resources resources, String name, int index, AttributeSet set) {
  }
}
