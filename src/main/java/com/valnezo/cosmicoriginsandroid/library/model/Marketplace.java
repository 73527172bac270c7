/*
 * Names two marketplaces plus NONE, for when neither applies.
 */
package com.valnezo.cosmicoriginsandroid.library.model;

public enum Marketplace {
	AMAZON, GOOGLE,
	NONE
}
