package chart.series;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import chart.style.Align;

import java.util.ArrayList;
import java.util.List;

/// An axis of a dataset: its scale, strip lines, labels and the strip beside the plot where the
/// labels are drawn.

public final class Axis {
  /// Mode in which the labels of the primary axis are the labels of the series points.
  public static final int DEFAULT_MODE = 0;

  public enum Position { Left, Top, Right, Bottom }

  public enum Placement { Inside, Outside }

  /// A text shown at a value of the axis; without a paint of its own it is drawn white in the
  /// size of the axis labels.
  public static class Label {
    /**
     * Package-private so that Axis reads them directly.
     */
    final String text;
    final double value;
    Paint paint;

    public Label(String text, double value) {
      this.text = text;
      this.value = value;
    }

    /// Draws this label with its own paint instead of the axis label paint.
    public final void applyPaint(Paint value) {
      // The paint is kept as given and copied by paintFor on each draw, so later changes to it
      // show on the next draw.
      paint = value;
    }
  }

  /// A label added by the application beside the generated ones.
  public static final class TextLabel extends Label {
    public TextLabel(String text, double value) {
      super(text, value);
    }
  }

  /// The shown range of the axis: set bounds, or bounds taken from the series.
  public final class Scale {
    /**
     * A null bound is taken from the series data.
     */
    private Double minimum;
    private Double maximum;
    /**
     * Only read back through getOffset.
     */
    private double offset;

    public void setMinimum(Double value) {
      minimum = value;
    }

    public void setMaximum(Double value) {
      maximum = value;
    }

    public void setOffset(double value) {
      offset = value;
    }

    public double getMinimum() {
      return getLowerBound();
    }

    public double getMaximum() {
      return getUpperBound();
    }

    /**
     * getMin and getMax return the same values as getMinimum and getMaximum.
     */
    public double getMin() {
      return getLowerBound();
    }

    public double getMax() {
      return getUpperBound();
    }

    /// Bounds taken from the series leave half a unit beyond the first and last x value, so that
    /// markers and bars centred on the first and last slot are drawn whole.
    public double getLowerBound() {
      // Example: primary x values 1 to 5 give 0.5 to 5.5; the secondary axis gets no margin.
      return minimum != null ? minimum : dataRange().min - (primary ? 0.5 : 0);
    }

    public double getUpperBound() {
      if (maximum != null)
        return maximum;
      // With a set minimum of 10 and a data maximum of 5, the upper bound becomes 11.
      double max = dataRange().max + (primary ? 0.5 : 0);
      // An empty or flat range still spans one unit so that values can be mapped.
      return max > getLowerBound() ? max : getLowerBound() + 1;
    }
  }

  private final Dataset dataset;
  private final boolean primary;
  private final Scale scale = new Scale();
  private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final List<StripLine> stripLines = new ArrayList<StripLine>();
  private final List<Label> labels = new ArrayList<Label>();
  private final List<TextLabel> customLabels = new ArrayList<TextLabel>();
  private final Rect bounds = new Rect();
  private boolean visible = true;
  private boolean enabled = true;
  private boolean labelsVisible = true;
  private Position position;
  private Placement tickPlacement = Placement.Outside;
  private Align labelAlign = Align.Center;
  private int labelOffset;
  private int gridlineColor = Color.LTGRAY;
  private Drawable background;
  private int mode = DEFAULT_MODE;

  Axis(Dataset dataset, boolean primary) {
    this.dataset = dataset;
    this.primary = primary;
    // The primary axis is the x axis, at the bottom by default; the secondary one is at the left.
    this.position = primary ? Position.Bottom : Position.Left;
    axisPaint.setColor(Color.LTGRAY);
    labelPaint.setColor(Color.WHITE);
    // Paint text size is in pixels.
    labelPaint.setTextSize(12);
  }

  public Scale getScale() {
    return scale;
  }

  public Scale getRange() {
    return scale;
  }

  /// The value added to stacked values drawn against this axis.
  public double getOffset() {
    return scale.offset;
  }

  /// The value that areas are filled down to: 0 when shown, else the nearer bound.
  public double getBase() {
    // Example: a range of 2 to 10 gives 2, -5 to 5 gives 0, and -10 to -2 gives -2.
    return Math.min(Math.max(0, scale.getLowerBound()), scale.getUpperBound());
  }

  public void setVisible(boolean value) {
    visible = value;
  }

  /// An enabled axis draws a grid line at each label.
  public void setEnabled(boolean value) {
    enabled = value;
  }

  public void setLabelsVisible(boolean value) {
    labelsVisible = value;
  }

  public void setPosition(Position value) {
    position = value;
  }

  public void setTickPlacement(Placement value) {
    tickPlacement = value;
  }

  public void setLabelAlign(Align value) {
    labelAlign = value;
  }

  public void setLabelOffset(int value) {
    labelOffset = value;
  }

  public void setGridlineColor(int value) {
    gridlineColor = value;
  }

  public void setBackground(Drawable value) {
    background = value;
  }

  public void setMode(int value) {
    mode = value;
  }

  public Paint getAxisPaint() {
    return axisPaint;
  }

  public Paint getLabelPaint() {
    return labelPaint;
  }

  public List<StripLine> getStripLines() {
    return stripLines;
  }

  public List<Label> getLabels() {
    return labels;
  }

  public List<TextLabel> getCustomLabels() {
    return customLabels;
  }

  /// The strip beside the plot that holds the labels.
  public Rect getBounds() {
    return bounds;
  }

  final Position getPosition() {
    return position;
  }

  private Range dataRange() {
    // The start values are inverted, so the first series range replaces them.
    double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
    for (Series s : dataset.series) {
      Range r = primary ? s.getPrimaryRange() : s.getSecondaryRange();
      if (r != null) {
        min = Math.min(min, r.min);
        max = Math.max(max, r.max);
      }
    }
    // min > max only when no series gave a range; the axis then spans 0 to 1.
    return min > max ? new Range(0, 1) : new Range(min, max);
  }

  /// Every label of the axis: the point labels in the default mode of the primary axis, then the
  /// labels added to it.
  private List<Label> allLabels() {
    List<Label> result = new ArrayList<Label>();
    // Point labels are made again on each call and carry labelPaint itself, so unlike labels
    // without a paint they keep labelPaint's colour.
    if (primary && mode == DEFAULT_MODE)
      for (Series s : dataset.series)
        for (DataPoint p : s.getPointView())
          if (p.getLabel() != null) {
            Label label = new Label(p.getLabel(), p.getX());
            label.applyPaint(labelPaint);
            result.add(label);
          }
    result.addAll(labels);
    result.addAll(customLabels);
    return result;
  }

  private Paint paintFor(Label label) {
    // A copy, so that setTextAlign while drawing never changes the shared paint.
    if (label.paint != null)
      return new Paint(label.paint);
    Paint paint = new Paint(labelPaint);
    // A label without its own paint is always white, whatever colour labelPaint has.
    paint.setColor(Color.WHITE);
    return paint;
  }

  /// The room the axis takes beside the plot.
  final int measure() {
    // A hidden axis, or one with hidden labels, takes no room, so the plot gets the whole side.
    if (!visible || !labelsVisible)
      return 0;
    // Top and Bottom strips need one line's height, Left and Right the widest label: a font
    // spacing of 14.2 with labelOffset 4 gives 19.
    boolean across = position == Position.Top || position == Position.Bottom;
    float size = 0;
    for (Label label : allLabels()) {
      Paint paint = paintFor(label);
      size = Math.max(size, across ? paint.getFontSpacing() : paint.measureText(label.text));
    }
    return (int) Math.ceil(size) + labelOffset;
  }

  final void drawStripLines(Canvas canvas, Transformer transformer, Rect plot) {
    for (StripLine stripLine : stripLines)
      stripLine.draw(canvas, transformer, plot, primary);
  }

  final void drawGrid(Canvas canvas, Transformer transformer, Rect plot) {
    if (!visible || !enabled)
      return;
    Paint grid = new Paint();
    grid.setColor(gridlineColor);
    for (Label label : allLabels()) {
      // Blank labels get no grid line.
      if (label.text.trim().length() == 0)
        continue;
      // The primary axis draws vertical lines at x values, the secondary one horizontal lines at y
      // values.
      if (primary) {
        float x = transformer.pixelX(label.value);
        canvas.drawLine(x, plot.top, x, plot.bottom, grid);
      } else {
        float y = transformer.pixelY(label.value);
        canvas.drawLine(plot.left, y, plot.right, y, grid);
      }
    }
  }

  final void draw(Canvas canvas, Transformer transformer, Rect plot) {
    // The background fills the strip even when the axis itself is hidden.
    if (background != null) {
      background.setBounds(bounds);
      background.draw(canvas);
    }
    if (!visible)
      return;
    switch (position) {
      case Top: canvas.drawLine(plot.left, plot.top, plot.right, plot.top, axisPaint); break;
      case Bottom: canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, axisPaint); break;
      case Left: canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, axisPaint); break;
      case Right: canvas.drawLine(plot.right, plot.top, plot.right, plot.bottom, axisPaint); break;
    }
    if (!labelsVisible)
      return;
    for (Label label : allLabels()) {
      Paint paint = paintFor(label);
      Paint.FontMetrics metrics = paint.getFontMetrics();
      float x, y;
      // Labels outside the shown range are not drawn.
      if (label.value < scale.getLowerBound() || label.value > scale.getUpperBound())
        continue;
      if (primary) {
        x = transformer.pixelX(label.value);
        paint.setTextAlign(labelAlign == Align.Near ? Paint.Align.LEFT
            : labelAlign == Align.Far ? Paint.Align.RIGHT : Paint.Align.CENTER);
        // On a Top strip the descent sits labelOffset above the strip's plot edge; on a Bottom
        // strip the top of the text sits labelOffset below it, since ascent is negative.
        y = position == Position.Top ? bounds.bottom - labelOffset - metrics.descent
            : bounds.top + labelOffset - metrics.ascent;
      } else {
        // Centres the text on the value: an ascent of -11 and a descent of 3 move the baseline
        // down 4.
        y = transformer.pixelY(label.value) - (metrics.ascent + metrics.descent) / 2;
        // Near is the side of the strip next to the plot, Far the outer side.
        boolean plotOnLeft = position == Position.Right;
        if (labelAlign == Align.Center) {
          paint.setTextAlign(Paint.Align.CENTER);
          x = bounds.exactCenterX();
        } else if ((labelAlign == Align.Near) == plotOnLeft) {
          // Example: Near on a Left axis takes the else branch and aligns right at bounds.right
          // minus labelOffset, so the offset is always kept from the plot.
          paint.setTextAlign(Paint.Align.LEFT);
          x = bounds.left + (plotOnLeft ? labelOffset : 0);
        } else {
          paint.setTextAlign(Paint.Align.RIGHT);
          x = bounds.right - (plotOnLeft ? 0 : labelOffset);
        }
      }
      canvas.drawText(label.text, x, y, paint);
    }
  }
}
