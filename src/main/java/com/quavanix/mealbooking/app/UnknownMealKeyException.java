/*
 * Checked exception thrown for an unrecognised meal key; @WebFault lets the SOAP layer return it
 * as a fault.
 */
package com.quavanix.mealbooking.app;

import javax.xml.ws.WebFault;

@WebFault
public class UnknownMealKeyException extends Exception {
	
	private static final long serialVersionUID = -12008892547220598L;

	public UnknownMealKeyException() {
		super( "Unknown meal key supplied" );
	}
	
	public UnknownMealKeyException(String mealKey) {
		super( "Unknown meal key: " + mealKey );
	}
}
