package chart.render;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import chart.series.DataPoint;
import chart.series.Element;
import chart.series.Option;
import chart.series.PlotContext;
import chart.series.Series;
import chart.series.SeriesType;

import java.util.List;

/**
 Draws a series of points as a contiguous line using spline curves.
 */
public class SplineLineRenderer extends SeriesType {
	
	/**
	 * Radius of the circular hit region added around each point when the context is clipped.
	 */
	public static final Option<Integer> pointRadius = PointOptions.POINT_RADIUS;
	
	/** 
	 Controls spline curvature; affects distance of control points from data 
	 points. 1 approximates a Cardinal spline.
	 */
	public static final Option<Float> splineTension = Option.of("spline_tension", SplineLineRenderer.class, Float.class, 1.0f);
	
	/**
	 * One painter is reused across draws; each use is wrapped in begin/end.
	 */
	protected PathPainter painter = new PathPainter();
	
	protected final Path path = new Path();
	
	/**
	 Append the spline path for the given controls points, using with the 
	 given tension.
	 
	 @param coords a sequence of x, y pairs that represent control points
	 @param tension the spline tension; larger values give flatter curves
	 @param path the path to which sections are appended
	 */
	protected static void buildSplinePath(float[] coords, float tension, Path path) {
		
		final float p3 = 6.0f * tension;
		// Tension 0 would make p3 zero, so the factor falls back to 1 to avoid dividing by zero.
		final float p1 = tension == 0 ? 1.0f: 1.0f / p3;
		final int count = coords.length / 2;
		
		path.moveTo(coords[0], coords[1]);
		
		for (int i=1; i <= count - 1; ++i) {
			
			final int i2 = (i - 1) * 2;
			final int i3 = i2 + 2;
			// At the ends the missing neighbour is replaced by the endpoint itself, which shortens
			// that end's tangent.
			final int i1 = (i == 1 ? i2 : i2 - 2);
			final int i5 = (i == count - 1 ? i3 : i3 + 2);
			
			final float a1 = coords[i2];
			final float a2 = coords[i2+1];
			final float b1 = coords[i3];
			final float b2 = coords[i3+1];
			final float z1 = coords[i1];
			final float z2 = coords[i1+1];
			final float u1 = coords[i5];
			final float u2 = coords[i5+1];
			
			// The control point is a + (b - z) / (6t). With t = 1, a = 10, b = 16 and z = 4, it is
			// 10 + 12/6 = 12.
			final float ctrl_a1 = (p3 * a1 + 1.0f * (b1 - z1)) * p1;
			final float ctrl_a2 = (p3 * a2 + 1.0f * (b2 - z2)) * p1;
			final float ctrl_b1 = (p3 * b1 - 1.0f * (u1 - a1)) * p1;
			final float ctrl_b2 = (p3 * b2 - 1.0f * (u2 - a2)) * p1;
			
			path.cubicTo(ctrl_a1, ctrl_a2, ctrl_b1, ctrl_b2, b1, b2);
		}
	}
	
	@Override
	public void draw(final PlotContext ctx) {

		final Series series = ctx.series;
		final List<DataPoint> points = series.getPointView();
		final int index = series.getStyle().index;
		
		if (points.size() > 0) {
			
			final int radius = series.get(pointRadius);
			final Path clip = new Path();
			final int size = points.size() - 1;
			final double from_x = ctx.xAxis.getScale().getMin();
			final double to_x = ctx.xAxis.getScale().getMax();
			final int start = SeriesType.findStartIndex(points, from_x, to_x, 0, size);
			final int end = SeriesType.findEndIndex(points, from_x, to_x, start, size);
			// One extra point on each side keeps the curve continuous past the visible edges.
			final int eff_start = Math.max(start - 1, 0);
			final int eff_end = Math.min(end + 1, points.size() - 1);

			final PointF point = new PointF();			
			final float[] coords = new float[(eff_end - eff_start + 1) * 2];
			
			for (int i=eff_start, j=0; i <= eff_end; ++i) {				
				final DataPoint data = points.get(i);				
				ctx.mapPoint(data.getX(), data.getY(index), point);				
				coords[j++] = point.x;
				coords[j++] = point.y;
				
				// Hit regions are recorded for every drawn point, including the extra off-screen
				// neighbours.
				if (ctx.clipped) {					
					clip.reset();
					clip.addCircle(point.x, point.y, radius, Path.Direction.CW);
					clip.close();					
					ctx.addPathRegion(clip, ctx.bounds, data);
				}
			}

			path.rewind();
			buildSplinePath(coords, ctx.series.get(splineTension), path);
			painter.begin(ctx);
			painter.strokePath(path, series);
			painter.end();
		}
	}
	
	@Override
	protected void drawLegend(final Canvas canvas, final Rect bounds, final Element element) {
		drawLegendSymbol(canvas, bounds, element, DEFAULT_ALIGN, false);
	}
}
