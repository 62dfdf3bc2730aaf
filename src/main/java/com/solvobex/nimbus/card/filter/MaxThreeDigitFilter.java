/*
 * An InputFilter that accepts an edit only while dest plus the typed text is one to three digits,
 * and refuses a leading zero in an empty field. For example, "12" then "3" passes, but "123" then
 * "4" is refused.
 */
package com.solvobex.nimbus.card.filter;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MaxThreeDigitFilter implements InputFilter {

	private Pattern pattern;
	
	private boolean isZero(CharSequence reflection){
		return ("0".equals(reflection.toString()));
	}
	
	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		
		if (isZero(source) && (dest.length() == 0)){
			return "";
		}
		
		if (pattern == null){
			// 1-3 digits
			pattern = Pattern.compile("\\d{1,3}");
		}
		
		Matcher matcher = pattern.matcher(dest.toString() + source.toString());
		
		if (matcher.matches()){
			return null;
		}
		
		return "";
	}

}
