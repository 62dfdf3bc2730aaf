package chart.render;

/**
 Draws a series of stacked vertical bars, grouped in series sets.
 */
public class ClusteredBarRenderer extends StackedBarRenderer {

	@Override
	public boolean isGrouped() {
		// Stacked bars that are also grouped into series sets.
		return true;
	}
}
