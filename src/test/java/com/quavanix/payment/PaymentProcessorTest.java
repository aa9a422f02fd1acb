/*
 * Sends one card payment to each processor queue and checks that the reply on its matching reply
 * queue is the next reservation number after the rows in RESERVATION.
 */
package com.quavanix.payment;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.UUID;

import org.junit.Test;

import com.quavanix.Backend;

public class PaymentProcessorTest {

	private static final String PAYMENT = "<payment xmlns=\"http://reservations.quavanix.com/schemas/Payment\"><cardType>global</cardType></payment>";

	private static String pay(String processor) throws Exception {
		// A random correlation id means only the reply to this request is received.
		return Backend.request("quavanix.payment." + processor, PAYMENT, "quavanix.payment.reply." + processor,
				UUID.randomUUID().toString());
	}

	@Test
	public void eachProcessorAnswersOnTheReplyQueueWithTheNextReservationNumber() throws Exception {
		try (Connection connection = Backend.dataSource().getConnection();
				Statement statement = connection.createStatement()) {
			statement.executeUpdate("DELETE FROM RESERVATION");
			// With the table empty, the expected number is A00001.
			assertEquals("A00001", pay("worldwide"));

			statement.executeUpdate("INSERT INTO RESERVATION (RESERVATION_NUMBER) VALUES ('B00099')");
			assertEquals("B00100", pay("multinational"));

			statement.executeUpdate("INSERT INTO RESERVATION (RESERVATION_NUMBER) VALUES ('B99999')");
			// After B99999 the number grows to six digits, B100000, instead of wrapping.
			assertEquals("B100000", pay("global"));
		}
	}
}
