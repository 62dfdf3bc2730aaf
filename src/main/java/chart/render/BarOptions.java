package chart.render;

import chart.series.Option;
import chart.style.Align;

/// Options of the bar renderers.

public final class BarOptions {
  /// Which end of a bar anchors its label: Near the base, Far the top, Center the middle.
  public static final Option<Align> ALIGN = Option.of("bar_align", BarOptions.class, Align.class, Align.Far);

  /**
   * Holds only option constants and is never instantiated.
   */
  private BarOptions() {
  }
}
