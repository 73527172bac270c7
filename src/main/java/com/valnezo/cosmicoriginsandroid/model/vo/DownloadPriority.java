/*
 * Declaration order is the sort order; FolioPart.compareTo puts HIGH first.
 */
package com.valnezo.cosmicoriginsandroid.model.vo;

/**
 * How soon a part is fetched within its Section download; HIGH parts go first.
 */
public enum DownloadPriority {
   HIGH,
   NORMAL,
   LOW
}
