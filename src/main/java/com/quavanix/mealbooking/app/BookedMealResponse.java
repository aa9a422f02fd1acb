/*
 * Result bean for one booking: MealBooker fills in the flight number, meal id and confirmation
 * text through setters, and the SOAP operation returns it to the client.
 */
package com.quavanix.mealbooking.app;

public class BookedMealResponse {

	private String flightNumber;
	private String mealId;
	private String confirmationMessage;
	
	/**
	 * The no-argument constructor lets the web-service runtime create the bean before setting its
	 * fields.
	 */
	public BookedMealResponse() {

	}

	public String getMealId() {
		return mealId;
	}

	public void setMealId(String mealId) {
		this.mealId = mealId;
	}

	public String getConfirmationMessage() {
		return confirmationMessage;
	}

	public void setConfirmationMessage(String confirmationMessage) {
		this.confirmationMessage = confirmationMessage;
	}
	
	public String getFlightNumber() {
		return flightNumber;
	}

	public void setFlightNumber(String flightNumber) {
		this.flightNumber = flightNumber;
	}
}
