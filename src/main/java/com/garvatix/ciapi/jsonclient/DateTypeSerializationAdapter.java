/*
 * Writes a Date as the JSON string that Common.dateToJSONString produces, the same helper class
 * DateTypeAdapter uses for reading.
 */
package com.garvatix.ciapi.jsonclient;

import com.garvatix.ifx.util.Common;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

public class DateTypeSerializationAdapter implements JsonSerializer<Date> {

	@Override
	public JsonElement serialize(Date date, Type typeOfSrc,
			JsonSerializationContext context) {

		// A null date becomes an explicit JSON null and never reaches the helper.
		if (date == null) {
			return JsonNull.INSTANCE;
		}
		return new JsonPrimitive(Common.dateToJSONString(date));
	}


}
