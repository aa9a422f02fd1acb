/*
 * Replies to each JMS text message with a new reservation number, one above the largest stored in
 * the RESERVATION table. onMessage reads that maximum through the injected DataSource and
 * increments it. It then waits in doSomeComplexWork, opens a JMS connection from the injected
 * factory, and sends the number to the request's reply-to destination under the request's
 * correlation id. Failures are printed and never leave onMessage, and the finally block closes
 * whatever JDBC and JMS resources were opened.
 */
package com.quavanix.payment;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.annotation.Resource;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.sql.DataSource;

public abstract class AbstractPaymentProcessor implements MessageListener
{
	@Resource(name="jdbc/quavanix")
	private DataSource dataSource;

	@Resource(name="jms/ConnectionFactory")
	private ConnectionFactory connectionFactory;

	@Override
	public void onMessage(final Message message)
	{
		final String myName = this.getClass().getName();
		System.out.println(myName + "#onMessage(..)");

		// Messages of any other type get no log line beyond the first and no reply.
		if(message instanceof TextMessage)
		{
			final TextMessage textMessage = (TextMessage) message;

			// These are declared outside the try and start as null so the finally block closes
			// only what was actually created before any failure.
			Connection databaseConnection = null;
			Statement statement = null;

			javax.jms.Connection jmsConnection = null;
			Session jmsSession = null;

			MessageProducer messageProducer = null;

			try
			{
				final String correlationId = textMessage.getJMSCorrelationID();

				System.out.println(myName + "#onMessage(..) - Using correlation id: " + correlationId);

				databaseConnection = dataSource.getConnection();
				statement = databaseConnection.createStatement();
				ResultSet resultSet = statement.executeQuery("SELECT MAX(RESERVATION_NUMBER) FROM RESERVATION");

				String newReservationNumber = null;
				// An aggregate without GROUP BY returns one row, and on an empty table its value
				// is SQL NULL, so the default below applies.
				if (resultSet.next())
				{
					String maxExisting = resultSet.getString(1);
					System.out.println(myName + "#onMessage(..): maxExisting: " + maxExisting);

					if (maxExisting != null)
					{
						// The first character is kept and the rest is parsed as a counter. For
						// example, "B0099" becomes 99, then 100, formatted with "%04d" to "B0100".
						// The width is only a minimum, so "A99999" becomes "A100000".
						String letterPrefix = maxExisting.substring(0, 1);
						String numericPortion = maxExisting.substring(1);

						int sequence = Integer.parseInt(numericPortion);
						sequence++;

						newReservationNumber = letterPrefix + String.format("%0" + numericPortion.length() + "d", sequence);
					}
				}
				if (newReservationNumber == null)
					newReservationNumber = "A00001";

				System.out.println(myName + "#onMessage(..): newReservationNumber: " + newReservationNumber);

				doSomeComplexWork();

				// The reply goes wherever the requester asked, so the sender must set JMSReplyTo.
				final Destination replyDestination = textMessage.getJMSReplyTo();
				jmsConnection = connectionFactory.createConnection();
				jmsSession = jmsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
				jmsConnection.start();

				messageProducer = jmsSession.createProducer(replyDestination);

				final TextMessage responseMessage = jmsSession.createTextMessage();
				// Copying the request's correlation id lets the requester match this reply to its
				// request.
				responseMessage.setJMSCorrelationID(correlationId);
				responseMessage.setText(newReservationNumber);

				messageProducer.send(responseMessage);
			}
			catch(Throwable t)
			{
				// Any error, including a stored number that fails to parse, is only printed, so
				// onMessage returns normally and no reply is sent if the error came before send.
				System.out.println(myName + "#onMessage caught exception");
				t.printStackTrace(System.out);
			}
			finally
			{
				// Each close has its own try, so one failing close does not skip the others.
				if(statement != null)
				{
					try
					{
						statement.close();
					}
					catch (SQLException e)
					{
						e.printStackTrace();
					}
				}
				if(databaseConnection != null)
				{
					try
					{
						databaseConnection.close();
					}
					catch (SQLException e)
					{
						e.printStackTrace();
					}
				}
				if(messageProducer != null)
				{
					try
					{
						messageProducer.close();
					}
					catch (JMSException e)
					{
						e.printStackTrace();
					}
				}
				if(jmsSession != null)
				{
					try
					{
						jmsSession.close();
					}
					catch (JMSException e)
					{
						e.printStackTrace();
					}
				}
				if(jmsConnection != null)
				{
					try
					{
						jmsConnection.close();
					}
					catch (JMSException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	// Simulates processing time; the delay is read from a system property.
	private void doSomeComplexWork()
	{
		try
		{
			// Long.getLong falls back to 1000 ms when the property is unset or not a valid long.
			// An interrupt just ends the wait early.
			Thread.sleep(Long.getLong("com.quavanix.payment.processTimeMillis", 1000));
		}
		catch (InterruptedException ie)
		{
		}
	}
}
