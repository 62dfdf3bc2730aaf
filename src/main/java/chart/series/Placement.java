package chart.series;

/// Where text sits across the room it is given.

public enum Placement { CENTER, START, END }
