/*
 * Turns a string such as /Date(1700000000000+0100)/ into a Calendar set to those epoch
 * milliseconds, in a zone taken from the offset suffix.
 */
package com.garvatix.ciapi.jsonclient;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarTypeAdapter implements JsonDeserializer<Calendar> {

	@Override
	public Calendar deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		if (json.isJsonNull()) {
			return null;
		}
		
		final Pattern pattern = Pattern.compile("\\/(Date\\((-*.*?)([\\+\\-].*)?\\))\\/");
		String jsonString = json.getAsJsonPrimitive().getAsString();
		final Matcher matcher = pattern.matcher(jsonString);
		if (matcher.matches()) {
			String tz = matcher.group(3);
			// The suffix +0100 gives zone GMT+0100. With no suffix tz is null, and "GMTnull" is an
			// unknown ID, so getTimeZone falls back to GMT.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT" + tz));
			// The whole string matches, so replacing it with group 2 leaves only the millisecond
			// digits.
			String res = matcher.replaceAll("$2");
			cal.setTimeInMillis(Long.valueOf(res));

			return cal;
		}

		// A string in any other form yields null rather than an error.
		return null;
	}

}
