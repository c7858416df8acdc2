/*
 * Gson adapter that turns a JSON number of seconds since the epoch into a Date; the view model
 * registers it for every Date it parses.
 */
package de.pelbetix.tvguide.epg;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Reads a timestamp given in seconds since the epoch.
 */
public class DateDeserializer implements JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Date takes milliseconds, so seconds are scaled by 1000: 1700000000 becomes
        // 1700000000000.
        long millis = json.getAsLong() * 1000L;
        return new Date(millis);
    }
}
