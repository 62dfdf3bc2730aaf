/*
 * A component that shows a text box, optionally over a drawable whose padding insets the text. XML
 * attributes set the image, the text and the horizontal and vertical alignment. measure sizes the
 * label from the text plus that padding, at least the image's minimum size, and layout places the
 * text inside the bounds less the padding. drawContent paints the image over the whole bounds and
 * then the text, and setSide picks where the text sits for each side.
 */
package chart.series;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import chart.style.Align;

public final class TextLabel extends Component {  
  private TextBox text = new TextBox();
  private Drawable image = null;
  
  public TextLabel() {
    // setup appropriately the default paint for the text
    this.text.paint = new Paint();
    this.text.paint.setColor(Color.WHITE);
    this.text.paint.setAntiAlias(true);
  }

  @Override
  protected final void parseAttribute(Resources resources, String name, int a, AttributeSet set) {
    if ("image".equalsIgnoreCase(name)) {
      // A value of -1 means the attribute held no resource; that case, or a null Resources, leaves
      // the image unset.
      int id = set.getAttributeResourceValue(a, -1);
      if (id != -1 && resources != null)
        this.image = resources.getDrawable(id);
    } else if ("text".equalsIgnoreCase(name))
      this.text.content = set.getAttributeValue(a);
    else if ("halign".equalsIgnoreCase(name)) {
      Align v, h;
      // Only the horizontal part is replaced; the current vertical part is kept and recombined
      // with the new one.
      v = Align.Helper.vertical(text.align);
      h = Align.valueOf(set.getAttributeValue(a));
      text.align = text.combinedAlign = Align.Helper.combine(h, v);
    } else if ("valign".equalsIgnoreCase(name)) {
      Align v, h;
      h = Align.Helper.horizontal(text.align);
      v = Align.valueOf(set.getAttributeValue(a));
      text.align = text.combinedAlign = Align.Helper.combine(h, v);      
    }
    // Every attribute, including those handled above, is also passed on to the base class.
    super.parseAttribute(resources, name, a, set);
  }
  
  @Override
  public final void layout(Rect bounds) {
    super.layout(bounds);
    if (image != null) {
      Rect r = new Rect();
      // The drawable's padding insets the text on each side, so the text stays inside the image's
      // content area.
      image.getPadding(r);
      text.layout(this.bounds.left + r.left, this.bounds.top + r.top, this.bounds.right - r.right, this.bounds.bottom - r.bottom, null);
    } else
      text.layout(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.bottom, null);      
  }    

  @Override
  public final void measure(Point constraint) {
    // The incoming constraint is not read; it is overwritten with the result. Example: text 40x12
    // and padding 4 on each side give 48x20, then a minimum image width of 64 gives 64x20.
    text.measure(null);
    this.width = (int)text.textWidth;
    this.height = (int)text.textHeight;
    if (image != null) {
      Rect r = new Rect();
        image.getPadding(r);
      this.width += r.left + r.right;
      this.height += r.top + r.bottom;
        
      this.width = Math.max(this.width, image.getMinimumWidth());
      this.height = Math.max(this.height, image.getMinimumHeight());
    }
    
    constraint.set(this.width, this.height);
  }
  
  @Override
  public final void setSide(Side value) {
    super.setSide(value);
    // Bottom and Top centre the text, Left uses START and Right uses END.
    switch(value) {
      case Bottom:
      case Top:
        text.placement = Placement.CENTER;
        break;
      case Left:
        text.placement = Placement.START;
        break;
      case Right:
        text.placement = Placement.END;
        break;
    }
  }

  protected final void drawContent(Canvas canvas) {
    if (image != null) {
      image.setBounds(bounds);
      image.draw(canvas);
    }
    // Anti-aliasing is taken from the holder on every draw, so a holder must be present when the
    // label is drawn.
    text.paint.setAntiAlias(getHolder().isAntiAlias());
    text.draw(canvas, null);      
  }
}
