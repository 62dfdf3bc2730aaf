/*
 * An InputFilter for decimal entry that lets a leading zero stand only before a separator. Typing
 * the separator or "0" into an empty field inserts "0" plus the locale separator. Any other edit
 * is accepted only if dest followed by the new text matches the decimal regex.
 */
package com.solvobex.nimbus.card.filter;

import android.text.InputFilter;
import android.text.Spanned;

import com.solvobex.nimbus.util.DecimalUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LeadingZeroDecimalFilter implements InputFilter {

	private Pattern pattern;
	
	private boolean isEmpty(CharSequence source) {
		return source.length() == 0;
	}
	
	private boolean isZero(CharSequence source) {
		return "0".equals(source.toString());
	}

	private boolean isNotSeparator(CharSequence source) {
		return !".".equals(source.toString()) && !",".equals(source.toString());
	}
	
	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		
		String sep1 = DecimalUtil.getDecimalSeparator();

		// When dest is exactly "0", anything other than "." or "," is refused, so text such as
		// "05" cannot form.
		if (isZero(dest) && isNotSeparator(source))
			return "";

		boolean replaceDot = (source.equals(".") && !".".equals(sep1));

		if (replaceDot)
			source = sep1; 
		
		// Example: in an empty field in a comma locale, typing "." has already become ",", and the
		// returned "0," is inserted instead.
		if (isEmpty(dest) && (sep1.equals(source.toString()) || ("0".equals(source.toString())))) {
			source = "0" + sep1;
			return source;
		}
		
		if (pattern == null){
			pattern = Pattern.compile(DecimalUtil.getDecimalRegex());
		}
		
		// The new text is appended to all of dest, and the result must match the decimal regex.
		String test = dest.toString() + source.toString();
		Matcher matcher = pattern.matcher(test);
		
		if (matcher.matches()){
			return replaceDot ? sep1 : null;
		}
		
		return "";
	}

}
