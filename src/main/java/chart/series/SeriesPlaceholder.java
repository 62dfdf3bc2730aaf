/*
 * An Element whose getHolder always throws AbstractMethodError.
 */
package chart.series;

public class SeriesPlaceholder extends Element {
  @Override
  protected Plot getHolder() {
    throw new AbstractMethodError();
  }
}
