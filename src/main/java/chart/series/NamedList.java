package chart.series;

import java.util.ArrayList;
import java.util.Collection;

/// The list of named elements of a plot; adding an element attaches it to the plot, removing it
/// detaches it.

public final class NamedList<T extends Element> extends ArrayList<T> {
  private final Plot owner;

  public NamedList(Plot owner) {
    this.owner = owner;
  }

  @Override
  public boolean add(T item) {
    super.add(item);
    // Attach follows the insert, so onPlotChanged sees the element already in the list.
    item.attach(owner);
    changed();
    return true;
  }

  @Override
  public void add(int location, T item) {
    super.add(location, item);
    item.attach(owner);
    changed();
  }

  @Override
  public T remove(int location) {
    T item = super.remove(location);
    item.attach(null);
    changed();
    return item;
  }

  @Override
  public boolean remove(Object item) {
    int location = indexOf(item);
    if (location < 0)
      return false;
    // Goes through remove(int) so the element is detached and the plot marked exactly once.
    remove(location);
    return true;
  }

  @Override
  public void clear() {
    // Copied first so every former element is still detached after the list is emptied; the plot
    // is marked once.
    ArrayList<T> items = new ArrayList<T>(this);
    super.clear();
    for (T item : items)
      item.attach(null);
    changed();
  }

  @Override
  public boolean addAll(Collection<? extends T> items) {
    for (T item : items)
      add(item);
    return !items.isEmpty();
  }

  /// The first element with the name, or null.
  public T getByName(String name) {
    for (T item : this)
      if (name == null ? item.getName() == null : name.equals(item.getName()))
        return item;
    return null;
  }

  /// Whether an element has the name.
  public boolean contains(String name) {
    return getByName(name) != null;
  }

  /// Told before an element takes a new name; the next draw sees the new order.
  public void rename(String name) {
    changed();
  }

  private void changed() {
    if (owner != null)
      owner.markDirty(1);
  }
}
