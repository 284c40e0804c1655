package com.tencent.tsf.femas.adaptor.tsf.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.tencent.tsf.femas.adaptor.tsf.entity.Metadata;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.util.JacksonSerializer;

/**
 * The header form of tags, metadata and unit attributes: JSON, URL-encoded on the way (the
 * reading side accepts it encoded or not).
 */
public class TagUtils {

  public static String serializeToJson(Object value) {
    return JacksonSerializer.serializer.serialize(value);
  }

  public static List<Tag> deserializeTagList(String encoded) {
    return JacksonSerializer.serializer.deserialize(decode(encoded), new TypeReference<List<Tag>>() {
    });
  }

  public static Metadata deserializeMetadata(String encoded) {
    return JacksonSerializer.serializer.deserialize(decode(encoded), Metadata.class);
  }

  /**
   * An empty map when there is no header.
   */
  public static Map<String, String> deserializeUnitAttr(String encoded) {
    if (encoded == null || encoded.isEmpty()) {
      return new HashMap<>();
    }
    return JacksonSerializer.serializer.deserialize(decode(encoded), new TypeReference<Map<String, String>>() {
    });
  }

  private static String decode(String encoded) {
    // JSON as it is (reactive Feign headers, Dubbo attachments) is read unchanged; encoded JSON starts with %5B or %7B
    if (encoded.startsWith("[") || encoded.startsWith("{")) {
      return encoded;
    }
    try {
      return URLDecoder.decode(encoded, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
