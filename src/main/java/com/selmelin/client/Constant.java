/*
 * Shared separators and field names, kept as public static fields that any class can reassign.
 */
package com.selmelin.client;

public class Constant {

	public static String SPLIT_NAMESPACE=":";
	public static String SPLIT_METHOD ="@";


	public static String FIELD_NAMESPACE="namespace";
	public static String FIELD_METHOD="_method";
	public static String FIELD_SERVICE="_service";
}
