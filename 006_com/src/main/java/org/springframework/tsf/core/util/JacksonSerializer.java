/*
 * Wraps one Jackson ObjectMapper that skips unknown fields. The mapper's checked processing errors
 * are rethrown as unchecked IllegalArgumentException, with the value or JSON in the message.
 */
package org.springframework.tsf.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON for the SDK's own values. Fields a reader does not know are skipped.
 */
public class JacksonSerializer {

	/**
	 * A single shared instance; its mapper is configured once, at construction, and is not changed
	 * after that.
	 */
	public static final JacksonSerializer serializer = new JacksonSerializer();

	private final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public String serialize(Object value) {
		try {
			return mapper.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Can not serialize " + value, e);
		}
	}

	public <T> T deserialize(String json, Class<T> type) {
		try {
			return mapper.readValue(json, type);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Can not deserialize " + json, e);
		}
	}

	/**
	 * Used for generic targets such as a List of some type, where a Class object would lose the
	 * element type.
	 */
	public <T> T deserialize(String json, TypeReference<T> type) {
		try {
			return mapper.readValue(json, type);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Can not deserialize " + json, e);
		}
	}
}
