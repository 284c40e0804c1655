/*
 * Classifies a property change as an addition, a modification or a deletion.
 */
package com.tencent.tsf.atom.config.enums;

public enum PropertyChangeType {
  ADDED,
  MODIFIED,
  DELETED
}
