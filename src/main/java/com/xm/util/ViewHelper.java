/*
 * Appends an input filter to an EditText, keeping its existing filters. The filter rejects an edit
 * whose result would contain a dot when decimals is zero or less, or more than decimals characters
 * after the first dot.
 */
package com.xm.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewHelper {

	/**
	 * add a text filter for a currency number input
	 * @param decimals how many decimal allowed
	 * @param view the input field to filter
	 */
	public static void addCurrencyFilter(final int decimals, EditText view) {
		List<InputFilter> filters = new ArrayList<InputFilter>();
		filters.addAll(Arrays.asList(view.getFilters()));
		filters.add(new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Pure deletions always pass. Returning "" drops the inserted text, and null
				// accepts it. For example, with decimals 2, typing 4 after "1.23" gives "1.234":
				// dot at 1, 1+1+2=4 is less than 5, so it is rejected.
				if (end > start) {
					String s = new StringBuilder()
					.append(dest.toString().substring(0, dstart))
					.append(source.subSequence(start, end).toString())
					.append(dest.toString().substring(dend))
					.toString();
					
					int idot = s.indexOf('.');
					if (idot >= 0 && decimals <= 0)
						return "";
					if (decimals > 0 && idot >= 0 && idot + 1 + decimals < s.length())
						return "";
				}
				return null;
			}});
		
		view.setFilters(filters.toArray(new InputFilter[0]));
	}
}
