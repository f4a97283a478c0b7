/*
 * Checked exception for web service errors whose getMessage returns a message field held by this
 * class.
 */
package com.torvevik.alert.network;

/**
 * <p>Exception class for web service related errors.</p>
 * 
 */
public class WSException extends Exception {
	
	private static final long serialVersionUID = 1L;
	String message = "Error occurred while performing operation.";
	
	public WSException(String msg){
		// Throwable is built without a message, so its own message stays null; the override below
		// returns the field instead.
		super();
		message = msg;
	}
	
	@Override
	public String getMessage() {
		return message;
	}

}
