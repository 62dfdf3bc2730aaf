/*
 * Finds the run of points whose x lies in the x axis range and widens it by one point on each
 * side. It maps those points through the context into one path and strokes it in the series'
 * paint. It then centres each visible point's marker on its mapped position.
 */
package chart.render;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import chart.series.DataPoint;
import chart.series.Element;
import chart.series.PlotContext;
import chart.series.Series;
import chart.series.SeriesType;

import java.util.List;

/**
 Draws a series of points joined by straight lines, with the marker drawable of each point (or of
 the series) centred on it.
 */
public class LineRenderer extends SeriesType {

	private final PathPainter painter = new PathPainter();

	@Override
	public void draw(final PlotContext ctx) {
		final Series series = ctx.series;
		final List<DataPoint> points = series.getPointView();
		if (points.isEmpty())
			return;

		// The style index picks which of a point's y values this series plots.
		final int index = series.getStyle().index;
		// This is the last index, not the count.
		final int size = points.size() - 1;
		final int start = SeriesType.findStartIndex(points, ctx.xAxis.getScale().getMin(), ctx.xAxis.getScale().getMax(), 0, size);
		final int end = SeriesType.findEndIndex(points, ctx.xAxis.getScale().getMin(), ctx.xAxis.getScale().getMax(), start, size);
		// One point past each edge keeps the line running out of the plot.
		final int from = Math.max(start - 1, 0);
		final int to = Math.min(end + 1, size);
		final PointF point = new PointF();

		// With a single point, from equals to, so no line is drawn and only its marker can show.
		if (to > from) {
			final Path path = new Path();
			for (int i = from; i <= to; ++i) {
				ctx.mapPoint(points.get(i).getX(), points.get(i).getY(index), point);
				if (i == from)
					path.moveTo(point.x, point.y);
				else
					path.lineTo(point.x, point.y);
			}
			// begin binds the painter to this canvas and resets the paint. end drops the context,
			// so painter calls must stay between the two.
			painter.begin(ctx);
			painter.strokePath(path, series);
			painter.end();
		}

		final int radius = series.get(PointOptions.POINT_RADIUS);
		// Markers are drawn only for points in range, not for the two extra edge points.
		for (int i = start; i <= end; ++i) {
			final DataPoint data = points.get(i);
			final Drawable marker = data.get(Element.MARKER);
			if (marker == null)
				continue;
			ctx.mapPoint(data.getX(), data.getY(index), point);
			// A marker with no intrinsic size takes twice the radius. With radius 8 at point (100,
			// 50), its bounds are (92, 42, 108, 58).
			final int w = marker.getIntrinsicWidth() > 0 ? marker.getIntrinsicWidth() : 2 * radius;
			final int h = marker.getIntrinsicHeight() > 0 ? marker.getIntrinsicHeight() : 2 * radius;
			final int left = Math.round(point.x - w / 2f), top = Math.round(point.y - h / 2f);
			marker.setBounds(left, top, left + w, top + h);
			marker.draw(ctx.canvas);
		}
	}
}
