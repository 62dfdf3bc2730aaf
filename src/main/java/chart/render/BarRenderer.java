/*
 * Draws one filled rectangle for each data point whose x lies in the x-axis scale, spanning the
 * point's two stacked values. The span from the first to the last such index is found first. Each
 * bar is then mapped to screen, added as a region for its point when the context is clipped, and
 * filled with the shared painter. computeAnchor places an anchor at either stacked value, or
 * midway between them, according to the point's barPosition option.
 */
package chart.render;

import android.graphics.PointF;
import android.graphics.RectF;

import chart.style.Align;
import chart.series.DataPoint;
import chart.series.Option;
import chart.series.PlotContext;
import chart.series.Range;
import chart.series.Series;
import chart.series.SeriesType;

import java.util.List;

/**
 Draws a series of vertical bars.
 */
public class BarRenderer extends SeriesType {
	
	public static final Option<Align> barPosition = BarOptions.ALIGN;
	
	private final PathPainter painter = new PathPainter();
	
	@Override
	public void draw(final PlotContext ctx) {

		final Series series = ctx.series;		
		final Range range = ctx.getRange();
		final List<DataPoint> points = series.getPointView();
		final int series_index = series.getStyle().index;
		
		// Last valid index, used as the inclusive upper bound for both index searches.
		final int size = points.size() - 1;
		final double from_x = ctx.xAxis.getScale().getMin();
		final double to_x = ctx.xAxis.getScale().getMax();
		final RectF bar = new RectF();
		
		painter.begin(ctx);
		
		// end is searched from start onward, so only the visible slice of points is drawn.
		final int start = SeriesType.findStartIndex(points, from_x, to_x, 0, size);
		final int end = SeriesType.findEndIndex(points, from_x, to_x, start, size);
		
		for (int i=start; i <= end; ++i) {
			
			final DataPoint point = points.get(i);			
			final double x = point.getX();
			final double begin_y = ctx.getStackedValue(point, series_index, false);
			final double end_y = ctx.getStackedValue(point, series_index, true);
			
			// The range gives horizontal offsets around x: a range of -0.4 to 0.4 at x = 3 maps a
			// bar from 2.6 to 3.4.
			ctx.mapRect(range.min + x, begin_y, range.max + x, end_y, bar);
			
			if (ctx.clipped)
				ctx.addRectRegion(bar, point);
			
			painter.fillRect(bar, point);
		}
		
		painter.end();
	}
	
	@Override
	public boolean isCentered() {
		return true;
	}
	
	@Override
	protected void computeAnchor(final PlotContext ctx, final DataPoint data, final int index, final PointF anchor) {
		
		final double x = data.getX();
		double y = 0;
		
		switch (data.get(barPosition)) {
				
			case Near: { y = ctx.getStackedValue(data, index, true); break; }
			case Far: { y = ctx.getStackedValue(data, index, false); break; }
			case Center: { y = 0.5 * (ctx.getStackedValue(data, index, true) + ctx.getStackedValue(data, index, false)); break; }
		}
		
		// For centered bars the anchor is shifted to the middle of the range; otherwise it stays at
		// x.
		final double mid = isCentered() ? 0.5 * (ctx.getRange().min + ctx.getRange().max) : 0;
		ctx.mapPoint(x + mid, y, anchor);
	}
	
	
	@Override
	public boolean hasFill() {
		return true;
	}
	
	@Override
	public boolean hasArea() {
		return true;
	}
}
