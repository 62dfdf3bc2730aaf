package chart.series;

/// An element whose drawing follows a style.

public interface Styled {
  Defaults getStyle();
}
