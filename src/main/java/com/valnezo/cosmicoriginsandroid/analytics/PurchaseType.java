/*
 * Purchase kinds whose toString returns the lowercase label written to slot 19 of the analytics
 * eVar list.
 */
package com.valnezo.cosmicoriginsandroid.analytics;

public enum PurchaseType {
	SINGLE("single"), SUBSCRIPTION("subscription"), FREE("free"), EXTERNAL("external");

	String _purchaseType;
	
	PurchaseType(String purchaseType){
		_purchaseType = purchaseType;
	}
	
	@Override
	public String toString() {
		return _purchaseType;
	}	
}
