package chart.render;

import chart.series.Option;
import chart.style.LineStyle;

/// Options of the filled line renderers.

public final class AppSettings {
  /**
   * Simple is the style used unless another one is set.
   */
  public static final Option<LineStyle> LINE_STYLE = Option.of("line_style", AppSettings.class, LineStyle.class, LineStyle.Simple);

  private AppSettings() {
  }
}
