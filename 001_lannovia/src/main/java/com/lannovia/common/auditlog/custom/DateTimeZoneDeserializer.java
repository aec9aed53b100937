/*
 * Turns a JSON text value into a Date by trying the pattern with a zone offset after the seconds,
 * then the plain date-time pattern.
 */
package com.lannovia.common.auditlog.custom;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeZoneDeserializer extends JsonDeserializer<Date> {

	// SimpleDateFormat is not thread-safe, so each thread parses with its own pair.
	private final static ThreadLocal<SimpleDateFormat> zonedDateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.Z"));
	private final static ThreadLocal<SimpleDateFormat> plainDateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

	@Override
	public Date deserialize(JsonParser jsonparser, DeserializationContext ctxt) throws IOException, JsonProcessingException {

		final String dateAsString = jsonparser.getText();

		Date result;
		try {

			// Text without the offset part fails here, at the literal dot after the seconds, and
			// falls through to the plain pattern.
			result = zonedDateFormat.get().parse(dateAsString);
		} catch (ParseException e) {

			try {

				result = plainDateFormat.get().parse(dateAsString);

			} catch (ParseException ex) {

				// When neither pattern matches, the error surfaces as an unchecked
				// RuntimeException, not as a Jackson exception.
				throw new RuntimeException(ex);
			}
		}
		
		return result;
	}

}
