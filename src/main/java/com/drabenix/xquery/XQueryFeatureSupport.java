/*
 * Static helpers ask a Queriable whether it supports a feature, optionally narrowed by an option
 * and value, and test the answer against one of three fixed support levels by identity; shorter
 * overloads pass null for the missing option or value.
 */
package com.drabenix.xquery;

import com.drabenix.util.xml.QName;

public final class XQueryFeatureSupport {
	public static final XQueryFeatureSupport FULL_SUPPORT = new XQueryFeatureSupport();
	public static final XQueryFeatureSupport PARTIAL_SUPPORT = new XQueryFeatureSupport();
	public static final XQueryFeatureSupport NO_SUPPORT = new XQueryFeatureSupport();
	
	/**
	 * Private, so the three constants are the only instances and reference comparison with == is
	 * enough.
	 */
	private XQueryFeatureSupport(){
	}
	
	public static boolean isFullySupported(Queriable queriable, QName feature){
		return queriable.isFeatureSupported(feature, null, null) == FULL_SUPPORT;
	}
	
	public static boolean isFullySupported(Queriable queriable, QName feature, QName option){
		return queriable.isFeatureSupported(feature, option, null) == FULL_SUPPORT;
	}
	
	public static boolean isFullySupported(Queriable queriable, QName feature, QName option, Object value){
		return queriable.isFeatureSupported(feature, option, value) == FULL_SUPPORT;
	}
	
	/**
	 * True only for an exact PARTIAL_SUPPORT answer, so a FULL_SUPPORT result returns false here.
	 */
	public static boolean isPartiallySupported(Queriable queriable, QName feature){
		return queriable.isFeatureSupported(feature, null, null) == PARTIAL_SUPPORT;
	}
	
	public static boolean isPartiallySupported(Queriable queriable, QName feature, QName option){
		return queriable.isFeatureSupported(feature, option, null) == PARTIAL_SUPPORT;
	}
	
	public static boolean isPartiallySupported(Queriable queriable, QName feature, QName option, Object value){
		return queriable.isFeatureSupported(feature, option, value) == PARTIAL_SUPPORT;
	}
}
