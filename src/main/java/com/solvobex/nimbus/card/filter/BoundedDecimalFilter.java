/*
 * An Android InputFilter for glucose entry. It builds the text the edit would produce and rejects
 * the edit if that text does not parse, exceeds the glucose display limit or fails the glucose
 * regex. Returning "" drops the typed text, and returning null keeps it as typed.
 */
package com.solvobex.nimbus.card.filter;

import android.text.InputFilter;
import android.text.Spanned;

import com.solvobex.nimbus.util.DecimalUtil;
import com.solvobex.nimbus.util.GlucoseUnits;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BoundedDecimalFilter implements InputFilter {

	private Pattern pattern;
	
	private boolean isZero(CharSequence reflection){
		return ("0".equals(reflection.toString()));
	}
	
	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
				
		String sep1 = DecimalUtil.getDecimalSeparator();
		
		// A lone "0" typed into an empty field is refused, so the value cannot start with zero.
		if (isZero(source) && (dest.length() == 0)){
			return "";
		}
		
		// A typed "." becomes the locale separator when that differs, for example ",". Returning
		// sep1 on success then inserts the separator in place of the dot.
		boolean replaceDot = (source.equals(".") && !".".equals(sep1));
		
		if (replaceDot)
			source = sep1; 
		
		// test is dest with the range dstart..dend replaced by the new text; for example dest "12"
		// with dstart=dend=2 and source "5" gives "125".
		String test = dest.subSequence(0, dstart).toString() + (replaceDot ? source : source.subSequence(start, end)).toString() + dest.subSequence(dend, dest.length()).toString();
		
		float value = 0;
		
		try{
			Number number = GlucoseUnits.parseNumber(test);
			if (number == null)
				return "";
			value = number.floatValue();
		}
		catch(NumberFormatException err){
			return "";
		}
		
		// if the value is greater, but we're really still in the middle of a substring that's okay
		if ((dest.length() > 0) && (value > GlucoseUnits.getUpperDisplayLimit())){
			return "";
		}
		
		// The regex is read once and cached in this instance, so the filter keeps the pattern from
		// its first use.
		if (pattern == null){
			pattern = Pattern.compile(GlucoseUnits.getGlucoseRegex());
		}
		
		Matcher matcher = pattern.matcher(test);
		
		if (matcher.matches()){
			return replaceDot ? sep1 : null;
		}
		
		return "";
	}
}
