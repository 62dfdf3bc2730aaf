/*
 * Fills the area between a spline through the visible points and the y-axis base. Screen
 * coordinates are collected for the visible index span, widened by one point on each side. The
 * curve is built with the inherited buildSplinePath and splineTension, then closed by dropping to
 * the base at the last and first x. With the Simple line style a copy of the bare curve is kept,
 * and the area is drawn with fillSegment plus fillBaseline rather than fillPath.
 */
package chart.render;

import android.graphics.Path;
import android.graphics.PointF;

import chart.style.LineStyle;
import chart.series.DataPoint;
import chart.series.Option;
import chart.series.PlotContext;
import chart.series.Series;
import chart.series.SeriesType;

import java.util.List;

/**
 Draws a series of points as a filled area bounded by spline curves.
 */
public class SplineSegmentRenderer extends SplineLineRenderer {
	
	public static final Option<LineStyle> lineStyle = AppSettings.LINE_STYLE;
	
	@Override
	public void draw(final PlotContext ctx) {
		
		final Series series = ctx.series;
		final List<DataPoint> points = series.getPointView();
		
		if (points.size() > 0) {
			
			final int size = points.size() - 1;
			final int series_index = series.getStyle().index;
			final double from_x = ctx.xAxis.getScale().getMin();
			final double to_x = ctx.xAxis.getScale().getMax();
			
			final boolean first_zero = series.get(lineStyle) == LineStyle.Simple;
			final int start = SeriesType.findStartIndex(points, from_x, to_x, 0, size);
			final int end = SeriesType.findEndIndex(points, from_x, to_x, start, size);
			// The extra point on each side gives the curve neighbours past the edges and is
			// clamped to valid indices; start 0 stays 0.
			final int eff_start = Math.max(start - 1, 0);
			final int eff_end = Math.min(end + 1, points.size() - 1);
			
			final PointF point = new PointF();		
			final float[] coords = new float[(eff_end - eff_start + 1) * 2];
			
			for (int i=eff_start, j=0; i <= eff_end; ++i) {				
				final DataPoint data = points.get(i);
				ctx.mapPoint(data.getX(), data.getY(series_index), point);				
				coords[j++] = point.x;
				coords[j++] = point.y;			
			}
			
			path.rewind();
			buildSplinePath(coords, ctx.series.get(splineTension), path);
			// The copy is taken before the base lines are appended, so it holds only the curve.
			final Path first_section = first_zero ? new Path(path) : null;
			
			// Compute base position for last and first data points.
			ctx.mapPoint(points.get(eff_end).getX(), ctx.yAxis.getBase(), point);
			// The last point's base is added before the first's, so close runs back up to the
			// curve start.
			path.lineTo(point.x, point.y);
			ctx.mapPoint(points.get(eff_start).getX(), ctx.yAxis.getBase(), point);
			path.lineTo(point.x, point.y);
			path.close();
			
			painter.begin(ctx);
			
			if (first_section == null)
				painter.fillPath(path, series);
			else {
				painter.fillSegment(path, series);
				painter.fillBaseline(first_section, series);
			}
			
			painter.end();
		}
	}
}
