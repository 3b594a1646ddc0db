/*
 * Wraps a Gson syntax failure as an ApiException, taking its message or "Parse exception" and
 * reading error fields from the raw response.
 */
package com.garvatix.ciapi.jsonclient;

import com.google.gson.JsonSyntaxException;

public class GsonParseException extends ApiException {

	private static final long serialVersionUID = -9088790377206707199L;

	public GsonParseException(JsonSyntaxException e, String response) {
		super(e != null && e.getMessage() != null ? e.getMessage() : "Parse exception", response);
		System.out.println(getMessage());
	}
}
