package com.quavanix.mealbooking.app;

/**
 * The special meals that can be booked; the id is the meal's key.
 */
public enum MealType {
	
	VEGETARIAN("VGT", "Vegetarian"),
	VEGAN("VGN", "Vegan"),
	HALAL("HAL", "Halal");
	
	private final String id;
	private final String displayName;
	
	private MealType(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}
}
