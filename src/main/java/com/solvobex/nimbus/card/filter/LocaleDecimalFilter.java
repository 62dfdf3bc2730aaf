/*
 * An InputFilter for weight entry. It swaps a typed dot for the locale separator, refuses anything
 * but the separator after a lone zero, and turns a first separator or zero into "0" plus
 * separator. It then parses the resulting text with the default-locale NumberFormat. Text above
 * UnitConverter.getMaxWeight is rejected once the field is non-empty, and anything else must match
 * the decimal regex.
 */
package com.solvobex.nimbus.card.filter;

import android.text.InputFilter;
import android.text.Spanned;

import com.solvobex.nimbus.util.DecimalUtil;
import com.solvobex.nimbus.util.UnitConverter;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocaleDecimalFilter implements InputFilter {

	private Pattern pattern;
	
	private boolean isEmpty(CharSequence source) {
		return source.length() == 0;
	}
	
	private boolean isZero(CharSequence source) {
		return "0".equals(source.toString());
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

		String sep1 = DecimalUtil.getDecimalSeparator();

		boolean replaceDot = (source.equals(".") && !".".equals(sep1));

		if (replaceDot)
			source = sep1; 
		
		// Example: with dest "0", typing "5" is refused but typing the separator is allowed.
		if (isZero(dest) && !sep1.equals(source.toString())){
			return "";
		}
		
		// Unlike the value used by the other filters, source is taken whole here rather than as
		// start..end.
		String test = dest.subSequence(0, dstart).toString() + source.toString()
				+ dest.subSequence(dend, dest.length()).toString();
		
		if (isEmpty(dest) && (sep1.equals(source.toString()) || ("0".equals(source.toString())))) {
			source = "0" + sep1;
			return source;
		}
		
		float value = 0;
		// NumberFormat.parse reads a leading number and stops at the first character it cannot
		// use. In a comma locale "12,5" gives 12.5, and a ParseException comes only when no number
		// starts the text.
		NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
		try {
			Number num = nf.parse(test);
			value = num.floatValue();
		}
		catch(ParseException err) {
			return "";
		}
		
		if ((dest.length() > 0) && (value > UnitConverter.getMaxWeight())){
			return "";
		}
		
		// The pattern is compiled on first use and kept for the life of this filter.
		if (pattern == null){
			pattern = Pattern.compile(DecimalUtil.getDecimalRegex());
		}
		
		Matcher matcher = pattern.matcher(test);
		
		if (matcher.matches()){
			return replaceDot ? sep1 : null;
		}
		
		return "";
	}


}
