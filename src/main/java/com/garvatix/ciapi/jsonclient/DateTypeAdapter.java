/*
 * Turns JSON null into a null Date and passes any other value's string to
 * Common.parseDateFromResponseString with true.
 */
package com.garvatix.ciapi.jsonclient;

import com.garvatix.ifx.util.Common;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

public class DateTypeAdapter implements JsonDeserializer<Date> {
	@Override
	public Date deserialize(JsonElement json, Type typeOfT,
							JsonDeserializationContext context) throws JsonParseException {
		if (json.isJsonNull()) {
			return null;
		}
		try {
			return Common.parseDateFromResponseString(json.getAsJsonPrimitive().getAsString(), true);
		} catch (Exception e) {
			// Any failure, including a non-primitive element, is rethrown as JsonParseException,
			// so Gson reports it as a parse error.
			throw new JsonParseException(e);
		}
	}
}
