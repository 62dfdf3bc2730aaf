package chart.style;

/// Alignment of a drawn item along one direction.

public enum Align {
  Near,
  Center,
  Far;

  /// Packs a horizontal and a vertical alignment into one value and reads them back.
  public static final class Helper {
    private Helper() {
    }

    public static int combine(Align horizontal, Align vertical) {
      // Two bits each: Center horizontally and Far vertically give 1 | (2 << 2) = 9.
      return horizontal.ordinal() | (vertical.ordinal() << 2);
    }

    public static Align horizontal(int combined) {
      return values()[combined & 3];
    }

    public static Align vertical(int combined) {
      return values()[(combined >> 2) & 3];
    }
  }
}
