/*
 * Gson deserializer that reads a "/Date(ms±offset)/" string and turns it into a java.util.Date
 * from its millisecond count; deserialize forwards to parseDate.
 */
package com.obleria.utility;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateDeserializer implements JsonDeserializer{

    @Override
    public Object deserialize(JsonElement json, Type t, JsonDeserializationContext context) throws JsonParseException {
        	return parseDate(json, t, context);//convert the date based on the pattern
    }
    public Date parseDate(JsonElement json, Type t, JsonDeserializationContext context) throws JsonParseException {

      // Extract the milliseconds from a /Date(...)/ string
      Pattern MY_PATTERN = Pattern.compile("\\/(Date\\((.+?)([+-].*)?\\))\\/");
      // The type and context arguments are unused; only the element's string value matters.
      Matcher m = MY_PATTERN.matcher(json.getAsJsonPrimitive().getAsString());
      // The match is replaced by group 2, the millisecond digits, and any offset in group 3 is
      // dropped, e.g. "/Date(1500000000000+0100)/" gives "1500000000000".
      String dateString = m.replaceAll("$2");	
      // If the string did not match, it is passed through unchanged and Long.valueOf throws
      // NumberFormatException unless it is already all digits.
      Date date = new Date(Long.valueOf(dateString));
      return date;
	}
}
