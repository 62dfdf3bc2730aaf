package chart.series;

/// A legend of a plot; series may name the legend that lists them.

public class Legend extends Element {
  @Override
  protected Plot getHolder() {
    // Null until the legend is added to a plot's NamedList, and again after it is removed.
    return getAttachedPlot();
  }
}
