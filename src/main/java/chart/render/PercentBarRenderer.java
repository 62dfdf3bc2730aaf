package chart.render;

import chart.series.Range;
import chart.series.Series;

/**
 Draws a series of vertical bars, grouped in series sets, with totals forced 
 to 100%.
 */
public class PercentBarRenderer extends BarRenderer {
	
	/**
	 * Shared instance, so every call returns the same 0 to 100 range object.
	 */
	private static final Range fullRange = new Range(0, 100.0);
	
	@Override
	public Range defaultRange(final Series series) {
		return PercentBarRenderer.fullRange;
	}
	
	@Override
	public boolean isGrouped() {
		return true;
	}
}
