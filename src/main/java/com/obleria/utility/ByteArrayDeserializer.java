/*
 * Gson deserializer that turns a JSON string value into raw bytes by Base64-decoding it;
 * deserialize simply forwards to parseBytes, which does the work.
 */
package com.obleria.utility;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.kobjects.base64.Base64;

public class ByteArrayDeserializer implements JsonDeserializer<byte[]> {

    @Override
    public byte[] deserialize(JsonElement json, Type t, JsonDeserializationContext context) throws JsonParseException {
        return parseBytes(json, t, context);//decode the Base64 string
    }

    public byte[] parseBytes(JsonElement json, Type t, JsonDeserializationContext context) throws JsonParseException {
        // The element must be a JSON primitive, since Gson throws for an object or array here; the
        // string is then decoded with the kobjects Base64 codec.
        return Base64.decode(json.getAsJsonPrimitive().getAsString());
    }
}
