/*
 * Calls the meal booking SOAP endpoint of the embedded backend over raw HTTP. It posts a
 * hand-built envelope and checks the reply body for the expected elements, or for the fault text
 * when the meal key is unknown.
 */
package com.quavanix.mealbooking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;

import com.quavanix.Backend;

public class MealBookingTest {

	/**
	 * setDoOutput makes this a POST. The request is only sent and answered when the caller reads
	 * the response code or a stream.
	 */
	private static HttpURLConnection bookSpecialMeal(String flightNumber, String requiredMeal) throws Exception {
		Backend.start();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8080/backend/MealBookingService").openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		// The SOAPAction value is sent wrapped in double quotes.
		connection.setRequestProperty("SOAPAction", "\"bookmeal\"");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:m=\"http://app.mealservice.example/\">"
					+ "<soapenv:Body><m:bookSpecialMeal><flightNumber>" + flightNumber + "</flightNumber><requiredMeal>"
					+ requiredMeal + "</requiredMeal></m:bookSpecialMeal></soapenv:Body></soapenv:Envelope>")
					.getBytes(StandardCharsets.UTF_8));
		}
		return connection;
	}

	private static String body(InputStream in) {
		try (Scanner scanner = new Scanner(in, "UTF-8")) {
			// The delimiter "\\A" makes next() return the whole stream. On an empty stream it
			// throws NoSuchElementException.
			return scanner.useDelimiter("\\A").next();
		}
	}

	@Test
	public void booksTheMealOfAKnownKey() throws Exception {
		// "HAL" matches the Halal meal's id exactly, so the confirmation uses its display name.
		HttpURLConnection connection = bookSpecialMeal("QX101", "HAL");
		assertEquals(200, connection.getResponseCode());
		String response = body(connection.getInputStream());
		assertTrue(response, response.contains("<mealId>HAL</mealId>"));
		assertTrue(response, response.contains("<flightNumber>QX101</flightNumber>"));
		assertTrue(response, response.contains("<confirmationMessage>Halal meal successfully booked on flight QX101</confirmationMessage>"));
		String vegan = body(bookSpecialMeal("QX102", "VGN").getInputStream());
		assertTrue(vegan, vegan.contains("<mealId>VGN</mealId>"));
	}

	@Test
	public void anUnknownKeyGivesAFault() throws Exception {
		// Lower-case "vgt" does not match the id "VGT", and the test expects a fault.
		HttpURLConnection connection = bookSpecialMeal("QX101", "vgt");
		assertEquals(500, connection.getResponseCode());
		// On a 500 status, getInputStream throws, so the fault body is read from the error stream.
		String fault = body(connection.getErrorStream());
		assertTrue(fault, fault.contains("<faultstring>Unknown meal key: vgt</faultstring>"));
		assertTrue(fault, fault.contains("UnknownMealKeyException"));
	}
}
