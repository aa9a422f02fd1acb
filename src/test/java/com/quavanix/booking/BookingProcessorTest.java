/*
 * Tests the booking queue end to end. Each test rewrites the sample request's flight, week, card
 * type and frequent flyer fields, sends it through Backend.request and reads elements of the XML
 * reply with a regex. Backend starts the seat service with two seats per flight and week for the
 * whole run. Only QX301 in week 5 is booked more than once, so a new test that reuses a pair
 * booked elsewhere could find it full.
 */
package com.quavanix.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;

import org.junit.Test;

import com.quavanix.Backend;

public class BookingProcessorTest {

	/** Books the README's sample request with another flight, week, card type and frequent flyer number. */
	private static String book(String replyTo, String flightNumber, int weekNumber, String cardType, String frequentFlyer) throws Exception {
		// Dot does not match a line break, so each element must open and close on one line. The
		// new values go into a regex replacement string, so they must not contain a dollar sign or
		// backslash.
		String request = new String(Files.readAllBytes(Paths.get("stubs/booking-request.xml")), StandardCharsets.UTF_8)
				.replaceFirst("<flightNumber>.*</flightNumber>", "<flightNumber>" + flightNumber + "</flightNumber>")
				.replaceFirst("<weekNumber>.*</weekNumber>", "<weekNumber>" + weekNumber + "</weekNumber>")
				.replaceFirst("<cardType>.*</cardType>", "<cardType>" + cardType + "</cardType>")
				.replaceFirst("<frequentFlyer>.*</frequentFlyer>", "<frequentFlyer>" + frequentFlyer + "</frequentFlyer>");
		// A null correlation id makes the reply be matched on the request's message id.
		return Backend.request("quavanix.booking", request, replyTo, null);
	}

	/**
	 * Returns the text of the first match, or null when the element is absent. For example,
	 * value("<status>SUCCESS</status>", "status") gives "SUCCESS".
	 */
	private static String value(String xml, String element) {
		Matcher matcher = Pattern.compile("<" + element + ">(.*?)</" + element + ">").matcher(xml);
		return matcher.find() ? matcher.group(1) : null;
	}

	@Test
	public void aBookingIsPaidAndStored() throws Exception {
		// An empty frequent flyer number on the plain reply queue succeeds, and the reply carries
		// no points.
		String response = book("quavanix.booking.reply", "QX201", 1, "multinational", "");
		assertEquals(response, "SUCCESS", value(response, "status"));
		assertFalse(response, response.contains("loyaltyPoints"));
		String reservationNumber = value(response, "newReservationNumber");
		try (Connection connection = Backend.dataSource().getConnection();
				PreparedStatement statement = connection.prepareStatement(
						"SELECT FLIGHT_NUMBER, WEEK_NUMBER, LAST_NAME, CARD_TYPE, CARD_NUMBER, CARD_SEC_CODE FROM RESERVATION WHERE RESERVATION_NUMBER = ?")) {
			statement.setString(1, reservationNumber);
			ResultSet row = statement.executeQuery();
			assertTrue("No RESERVATION row for " + reservationNumber, row.next());
			assertEquals("QX201", row.getString(1));
			assertEquals("1", row.getString(2));
			assertEquals("Lovelace", row.getString(3));
			assertEquals("multinational", row.getString(4));
			// The test expects only the last four card digits to be stored and no security code at
			// all.
			assertEquals("************1111", row.getString(5));
			assertEquals(null, row.getString(6));
		}
	}

	@Test
	public void aFrequentFlyerEarnsPointsOnEachTrip() throws Exception {
		// Both bookings use member FF-TEST. The frequent flyer service keeps a running total per
		// member, so the second reply's points must be larger.
		String first = book("quavanix.booking.ff.reply", "QX101", 2, "worldwide", "FF-TEST");
		assertEquals(first, "SUCCESS", value(first, "status"));
		String second = book("quavanix.booking.ff.reply", "QX201", 2, "global", "FF-TEST");
		assertEquals(second, "SUCCESS", value(second, "status"));
		// If loyaltyPoints is missing, value returns null and parseLong throws
		// NumberFormatException.
		assertTrue(first + second, Long.parseLong(value(second, "loyaltyPoints")) > Long.parseLong(value(first, "loyaltyPoints")));
		// Each booking gives its database connection back to the pool once it has replied.
		ObjectName pool = new ObjectName("openejb.management:ObjectType=datasources,DataSource=backend_jdbc_quavanix");
		// Starting at -1 makes the loop read at least once. It reads up to 50 times and sleeps 100
		// ms after each read, about five seconds in all.
		int active = -1;
		for (int tries = 0; tries < 50 && active != 0; tries++, Thread.sleep(100))
			active = (Integer) ManagementFactory.getPlatformMBeanServer().getAttribute(pool, "NumActive");
		assertEquals(0, active);
	}

	@Test
	public void badRequestsAreAnsweredWithAnError() throws Exception {
		// The same empty number that succeeds on the plain reply queue is expected to fail on the
		// frequent flyer reply queue.
		String noFrequentFlyer = book("quavanix.booking.ff.reply", "QX101", 3, "worldwide", "");
		assertEquals(noFrequentFlyer, "ERROR", value(noFrequentFlyer, "status"));
		assertEquals("Error - Frequent Flyer number not provided.", value(noFrequentFlyer, "message"));

		String unknownCard = book("quavanix.booking.reply", "QX101", 4, "diners", "");
		assertEquals(unknownCard, "ERROR", value(unknownCard, "status"));
		assertEquals("Error - Invalid payment card type: diners", value(unknownCard, "message"));

		// The WAR runs in embedded TomEE in this JVM, so the property applies process-wide. The
		// finally block removes it before other tests book.
		System.setProperty("quavanix.payment.timeout", "1");
		try {
			String noPayment = book("quavanix.booking.reply", "QX102", 4, "worldwide", "");
			assertEquals(noPayment, "ERROR", value(noPayment, "status"));
			assertEquals("Error - No reservation number received from the payment system.", value(noPayment, "message"));
		} finally {
			System.clearProperty("quavanix.payment.timeout");
		}
	}

	@Test
	public void aFullFlightIsAnsweredWithTheSeatServiceWarning() throws Exception {
		// The stand-in was started with two seats a flight and week.
		for (int booking = 0; booking < 2; booking++) {
			String response = book("quavanix.booking.reply", "QX301", 5, "global", "");
			assertEquals(response, "SUCCESS", value(response, "status"));
		}
		// The third booking is refused. Its message is "Error - " followed by the seat service's
		// warning for flight QX301 in week 5.
		String full = book("quavanix.booking.reply", "QX301", 5, "global", "");
		assertEquals(full, "ERROR", value(full, "status"));
		assertEquals("Error - No seats left on flight QX301 in week 5", value(full, "message"));
	}
}
