package chart.series;

/// The chart that holds datasets, legends and series, and draws them.

public interface Plot {
  NamedList<Dataset> getDatasets();
  NamedList<Legend> getLegends();
  NamedList<Series> getSeriesList();
  /// The palette of the plot.
  Direction getDirection();
  /// Asks for a redraw after a change; the flags tell what changed.
  void markDirty(int flags);
  boolean isClipping();
  boolean isAntiAlias();
}
