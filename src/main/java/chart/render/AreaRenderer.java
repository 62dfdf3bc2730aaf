/*
 * Fills the band between each point's two stacked values (flags false and true) as one closed
 * polygon. draw maps every point twice through the plot context, traces the first set of positions
 * left to right and the second set right to left, and hands the resulting path to the shared
 * PathPainter between begin and end. hasArea and hasFill both report true.
 */
package chart.render;

import android.graphics.Path;
import android.graphics.PointF;

import chart.series.Defaults;
import chart.series.DataPoint;
import chart.series.PlotContext;
import chart.series.Series;
import chart.series.SeriesType;

import java.util.List;

/**
 Draws an area series.
 */
public class AreaRenderer extends SeriesType {
	
	private final PathPainter painter = new PathPainter();
	
	@Override
	public void draw(final PlotContext ctx) {
		
		final Series series = ctx.series;
		final Defaults style = series.getStyle();
		final List<DataPoint> points = series.getPointView();
		final int series_index = style.index;
		
		// With fewer than two points no polygon can be formed, so nothing is drawn.
		if (points.size() > 1) {
			
			final Path path = new Path();
			final PointF[] forward = new PointF[points.size()];
			final PointF[] backward = new PointF[points.size()];
			
			for (int i=0; i < points.size(); ++i) {
				
				final DataPoint data = points.get(i);
				final double x = data.getX();
				final double ytop = ctx.getStackedValue(data, series_index, false);
				final double ybot = ctx.getStackedValue(data, series_index, true);
				forward[i] = ctx.toPoint(x, ytop);
				backward[i] = ctx.toPoint(x, ybot);
			}
			
			path.moveTo(forward[0].x, forward[0].y);
			
			for (int i=1; i < forward.length; ++i)
				path.lineTo(forward[i].x, forward[i].y);
			
			// Walking the second set backwards keeps the outline from crossing itself. For three
			// points the path runs forward 0, 1, 2, then 2, 1, 0, and close joins it back to
			// forward 0.
			for (int i=backward.length - 1; i >= 0; --i)
				path.lineTo(backward[i].x, backward[i].y);
			
			path.close();
			painter.begin(ctx);
			painter.fillPath(path, series);
			painter.end();
		}
	}
	
	@Override
	public boolean hasArea() {
		return true;
	}
	
	@Override
	public boolean hasFill() {
		return true;
	}
}
