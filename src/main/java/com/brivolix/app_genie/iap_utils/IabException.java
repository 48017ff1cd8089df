package com.brivolix.app_genie.iap_utils;

/**
 * A billing call that failed, with its result.
 */
public final class IabException extends Exception {
	public IabException(int response, String message) { super(new IabResult(response, message).toString()); }
}
