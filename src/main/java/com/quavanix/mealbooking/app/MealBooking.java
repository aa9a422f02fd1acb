/*
 * Exposes booking as a document-style SOAP operation named bookSpecialMeal, which passes every
 * call to the one MealBooker created in the constructor; an unknown key reaches the client as the
 * UnknownMealKeyException fault.
 */
package com.quavanix.mealbooking.app;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService(targetNamespace = "http://app.mealservice.example/")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT)
public class MealBooking {
	
	MealBooker mealBooker = null;
	
	public MealBooking() {
		mealBooker = new MealBooker();
	}
	
	@WebMethod(operationName = "bookSpecialMeal", action = "bookmeal")
	public BookedMealResponse bookSpecialMealForTrip(@WebParam(name = "flightNumber") String flightNumber,
			@WebParam(name = "requiredMeal") String requiredMeal) throws UnknownMealKeyException {
		return mealBooker.bookSpecialMealForTrip(flightNumber, requiredMeal);
	}
}
