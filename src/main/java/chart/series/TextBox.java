package chart.series;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import chart.style.Align;

/// A text laid out in a rectangle, placed by its alignment.

final class TextBox {
  Paint paint;
  String content;
  /// Horizontal and vertical alignment packed by Align.Helper.combine.
  int align = Align.Helper.combine(Align.Center, Align.Center);
  int combinedAlign = align;
  Placement placement = Placement.CENTER;
  float textWidth;
  float textHeight;
  private final Rect box = new Rect();

  /// Measures the text with the paint, or with its own paint when null.
  void measure(Paint with) {
    Paint p = with != null ? with : paint;
    textWidth = content == null ? 0 : p.measureText(content);
    textHeight = p.getFontSpacing();
  }

  void layout(int left, int top, int right, int bottom, Paint with) {
    box.set(left, top, right, bottom);
    measure(with);
  }

  void draw(Canvas canvas, Paint with) {
    if (content == null)
      return;
    Paint p = with != null ? with : paint;
    // START and END override the horizontal alignment; the vertical one always comes from align.
    Align h = placement == Placement.START ? Align.Near
        : placement == Placement.END ? Align.Far : Align.Helper.horizontal(align);
    Align v = Align.Helper.vertical(align);
    float x = h == Align.Near ? box.left : h == Align.Far ? box.right - textWidth : box.exactCenterX() - textWidth / 2;
    Paint.FontMetrics m = p.getFontMetrics();
    // ascent is negative, so top - ascent puts the top of the text on the box's top edge; the
    // centre case shifts the baseline by half of ascent plus descent.
    float y = v == Align.Near ? box.top - m.ascent
        : v == Align.Far ? box.bottom - m.descent : box.exactCenterY() - (m.ascent + m.descent) / 2;
    canvas.drawText(content, x, y, p);
  }
}
