package chart.series;

/// Identifies an attribute that elements store, with its type and the value used when unset.

public final class Option<T> {
  private static int nextKey = 0;

  /// Unique key of the option, handed to Element.onChanged.
  public final int key;
  public final String name;
  public final Class<?> owner;
  public final Class<T> type;
  public final T defaultValue;

  private Option(String name, Class<?> owner, Class<T> type, T defaultValue) {
    synchronized (Option.class) {
      // Keys count up from 0 in creation order across all options; the lock keeps two threads from
      // taking the same key.
      this.key = nextKey++;
    }
    this.name = name;
    this.owner = owner;
    this.type = type;
    this.defaultValue = defaultValue;
  }

  public static <T> Option<T> of(String name, Class<?> owner, Class<T> type, T defaultValue) {
    return new Option<T>(name, owner, type, defaultValue);
  }
}
