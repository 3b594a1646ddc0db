/*
 * Builds a format pattern; for example 2 gives "%.2f".
 */
package com.garvatix.ifx.util;

public class NumberFormatUtils {

	public static String provideFloatFormater(int numberOfDigitsAfterDot) {
		return "%." + String.valueOf(numberOfDigitsAfterDot) + "f";
	}

}
