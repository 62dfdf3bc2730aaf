package chart.render;

import chart.series.Range;
import chart.series.Series;

/**
 Draws an area series, with totals forced to 100%.
 */
public class PercentAreaRenderer extends AreaRenderer {

	@Override
	public Range defaultRange(final Series series) {
		// The axis always spans 0 to 100 for this renderer, whatever the series data.
		return new Range(0, 100.0);
	}
	
	@Override
	public boolean isGrouped() {
		return true;
	}
}
