package chart.series;

/// The side of a plot that a component sits on.

public enum Side { Top, Bottom, Left, Right }
