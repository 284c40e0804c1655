package com.tencent.tsf.atom.config;

import com.tencent.tsf.atom.config.model.ConfigChangeEvent;

import java.util.List;

/**
 * Implementations must provide both onChange forms, since a single event and a batch arrive
 * through separate methods.
 */
public interface ConfigChangeListener<T> {

  /**
   * Invoked when the watched property has been updated.
   *
   * @param events
   *          the property change event
   */
  void onChange(List<ConfigChangeEvent<T>> events);

  /**
   * Notify the ConfigChangeListener.
   *
   * @param event
   *          ConfigChangeEvent
   */
  void onChange(ConfigChangeEvent<T> event);
}
