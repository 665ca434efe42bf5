package com.pelvera.android.framework;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;

import java.text.DecimalFormatSymbols;

/**
 * Key listener of numeric fields. It accepts digits, a leading sign when sign is true, and one
 * decimal separator when decimal is true. The separator is the locale's (',' in Spanish, '.' in
 * English), the one the field's value is formatted with.
 */
public class DecimalDigitsKeyListener extends DigitsKeyListener {
	private final boolean _sign;
	private final boolean _decimal;
	private final char _decimalSeparator;
	private final char[] _accepted;

	public DecimalDigitsKeyListener(boolean sign, boolean decimal) {
		super(sign, decimal);
		_sign = sign;
		_decimal = decimal;
		_decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
		StringBuilder bld = new StringBuilder("0123456789");
		if (sign)
			bld.append("-+");
		if (decimal)
			bld.append(_decimalSeparator);
		_accepted = bld.toString().toCharArray();
	}

	@Override
	protected char[] getAcceptedChars() {
		return _accepted;
	}

	private boolean isAccepted(char c) {
		for (char a : _accepted) {
			if (a == c)
				return true;
		}
		return false;
	}

	private static boolean isSignChar(char c) {
		return c == '-' || c == '+';
	}

	/**
	 * Drops every character not accepted, a sign anywhere but at the start of the text, and a
	 * separator when the text keeps one already or it would stand before a sign. For example,
	 * with ',' as separator, typing "1,2,3" gives "1,23". Returns null when the text is kept
	 * as given.
	 */
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Position of a sign and a separator in the part of dest that is kept.
		int nSign = -1;
		int nDecimal = -1;
		int nDestLen = dest.length();
		for (int i = 0; i < dstart; i++) {
			char c = dest.charAt(i);
			if (isSignChar(c))
				nSign = i;
			else if (c == _decimalSeparator)
				nDecimal = i;
		}
		for (int i = dend; i < nDestLen; i++) {
			char c = dest.charAt(i);
			if (isSignChar(c))
				return "";	// nothing may come in front of a sign
			else if (c == _decimalSeparator)
				nDecimal = i;
		}

		boolean[] drop = new boolean[end - start];
		boolean bAnyDrop = false;
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			boolean bDrop;
			if (!isAccepted(c)) {
				bDrop = true;
			} else if (isSignChar(c)) {
				// Only first in the whole text, and only once.
				bDrop = !_sign || i != start || dstart != 0 || nSign >= 0;
			} else if (c == _decimalSeparator) {
				bDrop = !_decimal || nDecimal >= 0;
				if (!bDrop)
					nDecimal = dstart + i - start;
			} else {
				bDrop = false;
			}
			drop[i - start] = bDrop;
			bAnyDrop |= bDrop;
		}
		if (!bAnyDrop)
			return null;
		SpannableStringBuilder result = new SpannableStringBuilder(source, start, end);
		// From the end, so the positions still to delete do not move.
		for (int i = end - start - 1; i >= 0; i--) {
			if (drop[i])
				result.delete(i, i + 1);
		}
		return result;
	}
}
