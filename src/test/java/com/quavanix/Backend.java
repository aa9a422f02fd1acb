package com.quavanix;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.embeddable.EJBContainer;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.sql.DataSource;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Starts, once for all test classes, the stand-ins in stubs/ as the README does and the built WAR
 * in TomEE embedded, then talks to it as its callers do.
 */
public final class Backend {

	private static EJBContainer container;

	private Backend() {
	}

	public static synchronized void start() throws Exception {
		if (container != null)
			return;
		// Two seats a flight and week, so that a third booking finds the flight full.
		Process stubs = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SoapServices.java", "2")
				.redirectErrorStream(true).redirectOutput(new File("target/stubs.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(stubs::destroy));
		Map<String, Object> properties = new HashMap<>();
		properties.put(EJBContainer.PROVIDER, "tomee-embedded");
		properties.put(EJBContainer.MODULES, new File("target/backend.war"));
		container = EJBContainer.createEJBContainer(properties);
		Runtime.getRuntime().addShutdownHook(new Thread(container::close));
		for (int port : new int[] { 8091, 8092 }) {
			for (int tries = 0;; tries++) {
				try (Socket socket = new Socket("localhost", port)) {
					break;
				} catch (java.io.IOException e) {
					if (tries == 60)
						throw e;
					Thread.sleep(500);
				}
			}
		}
	}

	public static DataSource dataSource() throws Exception {
		start();
		return (DataSource) container.getContext().lookup("openejb:Resource/backend/jdbc/quavanix");
	}

	/**
	 * Sends body to queue with a reply-to queue and returns the reply's text. The reply must carry
	 * the given correlation id or, when that is null, the request's message id.
	 */
	public static String request(String queue, String body, String replyTo, String correlationId) throws Exception {
		start();
		Connection connection = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			TextMessage message = session.createTextMessage(body);
			message.setJMSReplyTo(session.createQueue(replyTo));
			message.setJMSCorrelationID(correlationId);
			session.createProducer(session.createQueue(queue)).send(message);
			String expected = correlationId != null ? correlationId : message.getJMSMessageID();
			Message reply = session.createConsumer(message.getJMSReplyTo(), "JMSCorrelationID='" + expected + "'")
					.receive(60000);
			assertNotNull("No reply on " + replyTo + " to a request on " + queue, reply);
			return ((TextMessage) reply).getText();
		} finally {
			connection.close();
		}
	}
}
