package chart.render;

/**
 Draws a series of stacked vertical bars.
 */
public class StackedBarRenderer extends BarRenderer {

	@Override
	public boolean isStacked() {
		// Bars are drawn between stacked lower and upper values instead of from the base.
		return true;
	}
}
