package com.tencent.tsf.atom.config;

import com.google.common.base.Function;

/**
 * Reads and watches properties whose values are of type T. The transforming getProperty takes
 * Guava's Function, not java.util.function.Function, so callers pass a lambda or a Guava Function.
 * Watching a single key and watching a directory go through separate subscribe methods, and
 * unsubscribe(key) drops every listener for that key.
 */
@SuppressWarnings("unchecked")
public interface Config<T> {


  /**
   * Get property by key
   *
   * @param key the property key
   * @param defaultValue the default value when key is absent
   * @return the matched property, or default value if there is no such property
   */
  T getProperty(String key, T defaultValue);


  /**
   * <pre>
   * Get a transferred property by performing the transformation function.
   *
   * For example, if the property is a comma separated list, one can pass a transform function like this:
   *
   * getProperty("some-list",s -> StringUtils.split(s, ","), new String[0])
   *
   * </pre>
   *
   * @param key the property key
   * @param function the transformation function
   * @param defaultValue the default value if the property is absent or the transformed value is null
   * @param <V> the target property type
   * @return the transformed property or default value if there is no such property or the transformed value is null
   */
  <V> V getProperty(String key, Function<T, V> function,
      V defaultValue);

  /**
   * Subscribe a listener to a key change
   *
   * @param key the key to watch
   * @param listener the subscriber
   */
  void subscribe(String key, ConfigChangeListener<T> listener);

  /**
   * Subscribe a listener to a directory change
   *
   * @param key the key to watch
   * @param listener the subscriber
   */
  void subscribeDirectory(String key, ConfigChangeListener<T> listener);

  /**
   * UnSubscribe all listener for a key
   *
   * @param key the key to unsubscribe
   */
  void unsubscribe(String key);

  /**
   * UnSubscribe a listener for a key
   *
   * @param key the key to unsubscribe
   * @param listener the subscriber
   */
  void unsubscribe(String key, ConfigChangeListener listener);

}
