package chart.series;

import android.graphics.Color;

/// The palette of a plot: series without a colour of their own take the entry at their position.

public final class Direction {
  /**
   * Five colours, taken in order by series position.
   */
  public static final Direction DEFAULT = new Direction(new int[] {
      Color.rgb(0x33, 0x66, 0xcc), Color.rgb(0xdc, 0x39, 0x12), Color.rgb(0xff, 0x99, 0x00),
      Color.rgb(0x10, 0x96, 0x18), Color.rgb(0x99, 0x00, 0x99)});

  private final int[] colors;

  public Direction(int[] colors) {
    // Copied so that later changes to the caller's array leave the palette as it was.
    this.colors = colors.clone();
  }

  /// The colour at the position, repeating the palette past its end; null for a negative position.
  public Integer valueAt(int position) {
    if (position < 0 || colors.length == 0)
      return null;
    // Wraps around: with five colours, position 7 takes entry 2.
    return colors[position % colors.length];
  }
}
