package chart.render;

import chart.series.SeriesType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/// Shared instances of the series types, found by class or by name.

public final class TypeFactory {
	/// Straight lines with point markers.
	public static final SeriesType LINE = new LineRenderer();
	/// Bars stacked on the bars of the series before them.
	public static final SeriesType BAR_TYPE = new StackedBarRenderer();

	/**
	 * Only LINE and BAR_TYPE are stored from the start; other types are made on first use.
	 */
	private static final Map<Class<? extends SeriesType>, SeriesType> types = new HashMap<Class<? extends SeriesType>, SeriesType>();
	private static final Map<String, Class<? extends SeriesType>> names = new HashMap<String, Class<? extends SeriesType>>();

	static {
		types.put(LineRenderer.class, LINE);
		types.put(StackedBarRenderer.class, BAR_TYPE);
		names.put("line", LineRenderer.class);
		// "bar" names BarRenderer, while BAR_TYPE is the StackedBarRenderer named "stackedbar".
		names.put("bar", BarRenderer.class);
		names.put("stackedbar", StackedBarRenderer.class);
		names.put("clusteredbar", ClusteredBarRenderer.class);
		names.put("percentbar", PercentBarRenderer.class);
		names.put("area", AreaRenderer.class);
		names.put("percentarea", PercentAreaRenderer.class);
		names.put("spline", SplineLineRenderer.class);
		names.put("splinesegment", SplineSegmentRenderer.class);
	}

	private TypeFactory() {
	}

	public static SeriesType defaultType() {
		return LINE;
	}

	/// The shared instance of the type class, made on first use.
	public static synchronized SeriesType typeOf(Class<? extends SeriesType> type) {
		// synchronized so that two threads never make and store separate instances for one class.
		SeriesType result = types.get(type);
		if (result == null) {
			try {
				// The class needs an accessible no-argument constructor; otherwise the name of the
				// class goes into an IllegalArgumentException.
				result = type.newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				throw new IllegalArgumentException(type.getName(), e);
			}
			types.put(type, result);
		}
		return result;
	}

	/// The type of the name, such as "line" or "stackedbar"; the default type for an unknown name.
	public static SeriesType fromName(String name) {
		// Names match in any case, e.g. "Line" or "LINE", and Locale.US keeps the lowering of 'I'
		// the same in every locale; null gives the default type.
		Class<? extends SeriesType> type = name == null ? null : names.get(name.toLowerCase(Locale.US));
		return type == null ? defaultType() : typeOf(type);
	}
}
