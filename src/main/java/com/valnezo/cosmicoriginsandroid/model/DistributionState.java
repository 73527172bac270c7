/*
 * Maps the three distribution states to their lowercase names and back again.
 */
package com.valnezo.cosmicoriginsandroid.model;

/**
 * The domain of distribution states.
 */
public enum DistributionState {
  DISABLED("disabled"),
  TEST("test"),
  PRODUCTION("production");

  private String _name;

  private DistributionState(String name) {
    _name = name;
  }

  @Override
  public String toString() {
    return _name;
  }

  /**
   * Parse a distribution state from a string, ignoring case.
   */
  public static DistributionState fromString(String name) {
    // Example: "Production" matches PRODUCTION because the comparison ignores case. Null or an
    // unknown name leaves the result null and throws IllegalArgumentException.
    DistributionState result = null;
    if (name != null) {
      for (DistributionState item : values()) {
        if (name.equalsIgnoreCase(item.toString())) {
          result = item;
          break;
        }
      }
    }
    if (result == null) {
      throw new IllegalArgumentException("Unknown state");
    }
    return result;
  }
}
