/*
 * Stand-in for the front end that sends flight bookings: sends a bookFlightRequest XML file to the
 * booking queue quavanix.booking on tcp://localhost:61616 with the named reply-to queue, then
 * prints the bookFlightResponse that comes back (BookingProcessor's correlation id is the
 * request's message id).
 * Run: mvn -q exec:exec@book -Drequest=stubs/booking-request.xml -DreplyTo=quavanix.booking.reply
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import org.apache.activemq.ActiveMQConnectionFactory;

public class BookingClient {

    public static void main(String[] args) throws Exception {
        String request = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        Connection connection = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
        try {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue replyTo = session.createQueue(args[1]);
            TextMessage message = session.createTextMessage(request);
            message.setJMSReplyTo(replyTo);
            session.createProducer(session.createQueue("quavanix.booking")).send(message);
            Message reply = session.createConsumer(replyTo, "JMSCorrelationID='" + message.getJMSMessageID() + "'")
                    .receive(120000);
            System.out.println(reply == null ? "No reply within 120 seconds" : ((TextMessage) reply).getText());
        } finally {
            connection.close();
        }
    }
}
