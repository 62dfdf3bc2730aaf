/*
 * Keeps a series' points in an ArrayList while keeping each point's series link and the owning
 * series' sorted copy in step with it. Single-point changes report to the owner through
 * onPointChanged as an (added, removed) pair, or as (null, null) after a clear. While suspended,
 * those reports are skipped, and the last matching resume hands the whole list to onPointsReplaced
 * instead. Both addAll overloads throw, removeAll and retainAll run inside suspend/resume so the
 * owner is told once, and reads and iterators go straight to the backing list.
 */
package chart.series;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/// the PointList class is used to keep track of the points assigned to a series.
/// it's an ArrayList wrapper that provides addtional managment and tracking.

public final class PointList implements List<DataPoint> {
  protected final ArrayList<DataPoint> points = new ArrayList<DataPoint>();
  /**
   * Nesting depth of suspend calls; per-point reports go out only at zero, so each suspend must be
   * matched by one resume.
   */
  private int suspendCount = 0;
  private final Series owner;

  protected PointList(Series owner) {
    this.owner = owner;
  }
  
  @Override
  public final void add(int location, DataPoint point) {
    // A point belongs to at most one series, so it must be removed from its old list, which sets
    // its series back to null, before it can be added here.
    if (point.getSeries() != null)
      throw new IllegalArgumentException("Point already added to series");
    // Inserting before claiming the point means a bad index throws while the point is still
    // unowned.
    points.add(location, point);
    point.setSeries(owner);
    if (suspendCount == 0)
      owner.onPointChanged(point, null);
  }

  @Override
  public final boolean addAll(int location, Collection<? extends DataPoint> collection) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean addAll(Collection<? extends DataPoint> collection) {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public final boolean add(DataPoint point) {    
    if (point.getSeries() != null)
      throw new IllegalArgumentException("Point already added to series");
    boolean result = points.add(point);
    // ArrayList.add returns true, so in practice the point is always attached and reported here.
    if (result) {
      point.setSeries(owner);
      if (suspendCount == 0)
        owner.onPointChanged(point, null);
    }
    return result;
  }
    
  /// Convenience method for adding a point to the series
  /// when working manually.
  public final DataPoint addPoint(double x, double... y) {
    // The y values are passed through as given; null is returned only if add reports no change.
    DataPoint result = new DataPoint(x, y);
    if (this.add(result))
      return result;
    return null;
  }

  @Override
  public final void clear() {
    // Each point is detached first so it can join another series; the (null, null) report then
    // makes the owner empty its sorted copy.
    for (int i = 0; i < points.size(); i++)
      points.get(i).setSeries(null);
    points.clear();
    if (suspendCount == 0)
      owner.onPointChanged(null, null);
  }

  @Override
  public final boolean contains(Object object) {
    return points.contains(object);
  }

  @Override
  public final boolean containsAll(Collection<?> collection) {
    return points.containsAll(collection);
  }

  /// Suspend the update for the owning element. 
  public final void suspend() {
    suspendCount++;
  }

  /// Resumes the update; when the last suspension ends the owner receives all points.
  public final void resume() {
    // An unmatched resume at zero does nothing. Example: suspend twice and resume once leaves the
    // count at 1 with no report; the second resume reaches 0 and sends the full list.
    if (suspendCount > 0)
      if (--suspendCount == 0)
        owner.onPointsReplaced(points);
  }

  @Override
  public final DataPoint get(int location) {
    return points.get(location);
  }

  /// gets the sum of the values at the given index of all points
  /// @return sum of points values accross a serie
  protected final double sum(int axis) {
    // Example: values 2, 3 and 5 on the given axis give 10; an empty list gives 0.0.
    double sum = 0.0;
    for (DataPoint p : this)
      sum += p.getValue(axis);
    return sum;
  }

  public final int pointIndex(DataPoint point) {
    return this.indexOf(point);
  }

  @Override
  public final DataPoint remove(int location) {
    DataPoint result = points.remove(location);
    // The point is detached and reported only when a stored element came back.
    if (result != null) {
      result.setSeries(null);
      if (suspendCount == 0)
        owner.onPointChanged(null, result);
    }
    return result;
  }

  @Override
  public final int indexOf(Object object) {
    return points.indexOf(object);
  }

  @Override
  public final boolean isEmpty() {
    return points.isEmpty();
  }

  @Override
  public final Iterator<DataPoint> iterator() {
    return points.iterator();
  }

  @Override
  public final DataPoint set(int location, DataPoint object) {
    DataPoint result = points.set(location, object);
    // No ownership check here, unlike add; the replaced point is detached before the new one is
    // attached, so a point set over itself keeps its series.
    result.setSeries(null);
    object.setSeries(owner);
    if (suspendCount == 0)
      owner.onPointChanged(object, result);
    return result;
  }

  @Override
  public final DataPoint[] toArray() {
    return points.toArray(new DataPoint[points.size()]);
  }

  @Override
  public final int lastIndexOf(Object object) {
    return points.lastIndexOf(object);
  }

  @Override
  public final ListIterator<DataPoint> listIterator() {
    return points.listIterator();
  }

  @Override
  public final ListIterator<DataPoint> listIterator(int location) {
    return points.listIterator(location);
  }

  @Override
  public final boolean remove(Object object) {
    // Nothing is detached or reported when the object was not in the list.
    if (points.remove(object)) {
      DataPoint result = (DataPoint)object;
      result.setSeries(null);
      if (suspendCount == 0)
        owner.onPointChanged(null, result);
      return true;
    } else {
      return false;
    }
  }

  @Override
  public final boolean removeAll(Collection<?> collection) {
    boolean result = false;
    this.suspend();
    {
      // Walking from the end means removing index i does not shift the indices still to be
      // visited; with size 3, removing index 1 leaves index 0 in place.
      for (int i = points.size() - 1; i >= 0; i--) {
        DataPoint p = points.get(i);
        if (collection.contains(p)) {
          p.setSeries(null);
          points.remove(i);
          result = true;          
        }
      }
    }
    // This reports to the owner even when nothing was removed, and only if this was the outermost
    // suspension; otherwise the enclosing resume reports.
    this.resume();
    return result;
  }

  @Override
  public final boolean retainAll(Collection<?> collection) {
    boolean result = false;
    this.suspend();
    {
      for (int i = points.size() - 1; i >= 0; i--) {
        DataPoint p = points.get(i);
        if (!collection.contains(p)) {
          p.setSeries(null);
          points.remove(i);
          result = true;
        }
      }
    }
    this.resume();
    return result;
  }

  @Override
  public final int size() {
    return points.size();
  }

  @Override
  public final List<DataPoint> subList(int start, int end) {
    // The view writes straight to the backing list, so changes made through it set no series links
    // and send no reports.
    return points.subList(start, end);
  }

  @Override
  public final <T> T[] toArray(T[] array) {
    return points.toArray(array);
  }
}
