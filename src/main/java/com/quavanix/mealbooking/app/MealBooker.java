/*
 * Resolves a three-letter meal key to a MealType and builds the booking response, logging each
 * request and outcome to standard output. bookSpecialMealForTrip resolves the key first and calls
 * bookMealForFlight only when that succeeds.
 */
package com.quavanix.mealbooking.app;

public class MealBooker {
	
	public BookedMealResponse bookSpecialMealForTrip(String flightNumber, String requiredMealKey) throws UnknownMealKeyException {
		System.out.println(String.format("MEAL BOOKING REQUEST: [Flight: '%s', Meal: '%s']", flightNumber, requiredMealKey));
		MealType mealType = getMealTypeFromKey(requiredMealKey);
		// A null type means the key matched none of the known codes, so the request fails with
		// UnknownMealKeyException before any response is built.
		if (mealType == null) {
			System.out.println(String.format("Could not book meal. Unrecognised meal key: %s", requiredMealKey));
			throw new UnknownMealKeyException(requiredMealKey);
		}
		else {
			BookedMealResponse mealBookingResult = bookMealForFlight(mealType, flightNumber);
			System.out.println(String.format("Booked %s meal on flight %s", mealType.getDisplayName(), flightNumber));
			return mealBookingResult;
		}
	}

	private MealType getMealTypeFromKey(String requiredMealKey) {
		// Matching is exact and case-sensitive, so "vgt", null or any other string falls through
		// to null.
		if ("VGT".equals(requiredMealKey))
			return MealType.VEGETARIAN;
		else if ("VGN".equals(requiredMealKey))
			return MealType.VEGAN;
		else if ("HAL".equals(requiredMealKey))
			return MealType.HALAL;
		else
			return null;
	}	
	
	private BookedMealResponse bookMealForFlight(MealType mealType, String flightNumber) {
		String confirmationMessage = String.format("%s meal successfully booked on flight %s", mealType.getDisplayName(),flightNumber);
		BookedMealResponse response = new BookedMealResponse();
		response.setFlightNumber(flightNumber);
		response.setMealId(mealType.getId());
		response.setConfirmationMessage(confirmationMessage);
		return response;
	}
}
