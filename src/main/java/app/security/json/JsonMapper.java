/*
 * Converts between JSON text and objects through one shared Jackson ObjectMapper, rewrapping
 * Jackson's checked failures as IllegalArgumentException so callers need no throws clause.
 */
package app.security.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON to and from the message classes (Jackson). Bad input throws IllegalArgumentException.
 */
public final class JsonMapper
{
	/**
	 * Once configured, ObjectMapper is thread-safe, so this one instance serves every call.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JsonMapper()
	{
	}

	public static <T> T fromJson(String json, Class<T> type)
	{
		try
		{
			return MAPPER.readValue(json, type);
		}
		catch (JsonProcessingException e)
		{
			throw new IllegalArgumentException("not a " + type.getSimpleName() + ": " + e.getOriginalMessage(), e);
		}
	}

	public static String toJson(Object value)
	{
		try
		{
			return MAPPER.writeValueAsString(value);
		}
		catch (JsonProcessingException e)
		{
			throw new IllegalArgumentException(e.getOriginalMessage(), e);
		}
	}
}
