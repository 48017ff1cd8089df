/*
 * Checked exception type that carries only an optional detail message.
 */
package com.brivolix.app_genie.iap_utils;

public final class Base64DecoderException extends Exception {
	public Base64DecoderException() { super(); }
	public Base64DecoderException(String s) { super(s); }
}
