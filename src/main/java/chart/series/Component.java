package chart.series;

import android.graphics.Point;
import android.graphics.Rect;

/// A part of a plot laid out on one of its sides, such as a title.

public abstract class Component extends Element {
  protected final Rect bounds = new Rect();
  protected int width;
  protected int height;
  private Side side = Side.Top;

  @Override
  protected Plot getHolder() {
    // The holder is the plot the component is attached to.
    return getAttachedPlot();
  }

  public void layout(Rect value) {
    bounds.set(value);
  }

  /// Gives the size the component wants in the constraint.
  public void measure(Point constraint) {
    // The constraint is overwritten with the wanted size; the default ignores the size passed in
    // and gives width and height.
    constraint.set(width, height);
  }

  public void setSide(Side value) {
    side = value;
  }

  public final Side getSide() {
    return side;
  }
}
