/*
 * Processes XML flight-booking requests that arrive as JMS text messages and answers each one with
 * an XML reply sent to the request's JMSReplyTo destination. onMessage reads passenger, flight and
 * card fields by XPath. It may look up loyalty points over SOAP, then checks seats over SOAP and
 * exchanges a payment message on a queue chosen by card type to get a reservation number. It then
 * inserts a RESERVATION row. A static lock serialises all messages, static flags cache the schema
 * check, and warningMessage carries the seat service's text back to onMessage. The user
 * transaction begun in obtainReservationNumber is the one sendReply later commits.
 */
package com.quavanix.booking;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URL;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.UUID;

import javax.annotation.Resource;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.sql.DataSource;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

@MessageDriven(activationConfig = {
	@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue")
	})
@TransactionManagement(value=TransactionManagementType.BEAN)
public class BookingProcessor implements MessageListener {

	// Static and locked in onMessage, so every instance of this bean shares one monitor and at
	// most one message is processed at a time in this class loader.
	private static Object bookingLock = "A lock to prevent messages being processed in parallel";
  
	// Set once by checkCreditCardDBCols. Until it is true, creditCardCols has not been computed;
	// afterwards the cached answer is reused for the life of the class.
	private static boolean colsChecked = false;
    // Whether RESERVATION has a CARD_TYPE column, which decides whether the 12-column or 8-column
    // insert is used.
    private static boolean creditCardCols = false;
    

    @Resource(name="jdbc/quavanix")
    private DataSource dataSource;
    
    // Used for every JMS connection this bean opens, both for payment requests and for replies to
    // the booking requester.
    @Resource (name = "jms/ConnectionFactory") private ConnectionFactory connectionFactory;
    
    // The three payment queue pairs are selected by the exact lowercase card type strings
    // "worldwide", "global" and "multinational".
    @Resource (name = "jms/quavanix/payment/worldwide")
    private Queue worldwideQueue;
    
    @Resource (name = "jms/quavanix/payment/reply/worldwide")
    private Queue worldwideReplyQueue;
    
    @Resource (name = "jms/quavanix/payment/multinational")
    private Queue multinationalQueue;
    
    @Resource (name = "jms/quavanix/payment/reply/multinational")
    private Queue multinationalReplyQueue;
    
    @Resource (name = "jms/quavanix/payment/global")
    private Queue globalQueue;
    
    @Resource (name = "jms/quavanix/payment/reply/global")
    private Queue globalReplyQueue;
    
    // SOAP endpoint called by getAirMilesForTrip when the request carries a frequent flyer number.
    @Resource (name = "jms/quavanix/frequentflyerURL")
    private URL frequentflyerURL;
    
    // SOAP endpoint called by checkAvailableSeats for every TextMessage that gets past the
    // frequent flyer check.
    @Resource (name = "jms/quavanix/availableSeatsURL")
    private URL availableSeatsURL;
        
    // Supplies the bean-managed UserTransaction that obtainReservationNumber begins and sendReply
    // commits.
    @Resource 
    private MessageDrivenContext mdc;
    
    // Written by checkAvailableSeats on every call that parses a response or fails, and read by
    // onMessage only when no seat is available, to build the error text.
    String warningMessage = null;
    

    
    // Handles one request end to end under bookingLock. A message that is not a TextMessage is
    // ignored with no reply. The other paths send exactly one reply: an early error and return for
    // a missing frequent flyer number or for no reservation number, a single send at the end for
    // the seat, card-type and success outcomes, or the catch-all error reply. The finally block
    // closes the JDBC resources on every path.
    public void onMessage(Message message) {
        
        synchronized(bookingLock) { // make sure we don't process messages from the queue in parallel
            
            System.out.println("BookingProcessor#onMessage(..)"); 

            java.sql.Connection jdbcConnection = null;            
            java.sql.PreparedStatement statement = null;
            String messageResponse = null;
            String responseXML = null;
            String correlationId = null;
            Destination replyDestination = null;
    
            
            try {
    
                if (message instanceof TextMessage) {                
                    
                    TextMessage textMessage = (TextMessage) message;
                    
                    // Retrieve the paramaters needed to send a reply message
                    correlationId = textMessage.getJMSMessageID();
                    // The requester's reply destination. Its string form also decides whether a
                    // frequent flyer number is mandatory.
                    replyDestination = textMessage.getJMSReplyTo();
                                            
                    // MessageText is the XML representation of a BookFlightRequest
                    Document document = parseMessageTextToXML(textMessage);                      
    
                    // Extract the BookingFlightRequest details via xpath 
                    XPath xpath = XPathFactory.newInstance().newXPath();
       
                    // Need to know gender, first, middle and last name of passenger
                    XPathExpression genderXpath = xpath.compile("/bookFlightRequest/passengerGender/text()");
                    // Each expression selects a text node and is evaluated as a string, so a
                    // missing element gives an empty string rather than null; the empty checks
                    // below rely on this.
                    XPathExpression lastNameXpath = xpath.compile("/bookFlightRequest/passengerLastName/text()");
                    XPathExpression middleNameXpath = xpath.compile("/bookFlightRequest/passengerMiddleName/text()");
                    XPathExpression firstNameXpath = xpath.compile("/bookFlightRequest/passengerFirstName/text()");
    
                    // Need to know flight details
                    XPathExpression weekNumberXpath = xpath.compile("/bookFlightRequest/weekNumber/text()");
                    XPathExpression flightNumberXpath = xpath.compile("/bookFlightRequest/flightNumber/text()");
                    XPathExpression flightPriceXpath = xpath.compile("/bookFlightRequest/price/text()");
    
                    // Need to know credit card payment details
                    XPathExpression cardTypeXpath = xpath.compile("/bookFlightRequest/payment/cardType/text()");
                    XPathExpression cardNumberXpath = xpath.compile("/bookFlightRequest/payment/cardNumber/text()");
                    XPathExpression cardSecurityCodeXpath = xpath.compile("/bookFlightRequest/payment/cardSecurityCode/text()");
                    XPathExpression cardHoldersNameXpath = xpath.compile("/bookFlightRequest/payment/cardHoldersName/text()");
                    XPathExpression addressLine1Xpath = xpath.compile("/bookFlightRequest/payment/addressLine1/text()");
                    XPathExpression addressLine2Xpath = xpath.compile("/bookFlightRequest/payment/addressLine2/text()");
                    XPathExpression postcodeXpath = xpath.compile("/bookFlightRequest/payment/postcode/text()");
    
    
                    // Retrieve all the values needed from the request
                    String passengerGender = (String) genderXpath.evaluate(document, XPathConstants.STRING);
     
                    String passengerLastName = (String) lastNameXpath.evaluate(document, XPathConstants.STRING);
                    String passengerMiddleName = (String) middleNameXpath.evaluate(document, XPathConstants.STRING);
                    String passengerFirstName = (String) firstNameXpath.evaluate(document, XPathConstants.STRING);
    
                    String weekNumber = (String) weekNumberXpath.evaluate(document, XPathConstants.STRING);
                    String flightNumber = (String) flightNumberXpath.evaluate(document, XPathConstants.STRING);
                    String flightPrice = (String) flightPriceXpath.evaluate(document, XPathConstants.STRING);
                    // The price must be a plain integer. "150" parses, but "" or "150.00" throws
                    // NumberFormatException, which the outer catch turns into an error reply
                    // before any service is called.
                    int fPrice = Integer.parseInt(flightPrice);
                    
                    
                    String cardType = (String) cardTypeXpath.evaluate(document, XPathConstants.STRING);
                    String cardNumber = (String) cardNumberXpath.evaluate(document, XPathConstants.STRING);
                    String cardSecurityCode = (String) cardSecurityCodeXpath.evaluate(document, XPathConstants.STRING);
                    String cardHoldersName = (String) cardHoldersNameXpath.evaluate(document, XPathConstants.STRING);
    
                    String addressLine1 = (String) addressLine1Xpath.evaluate(document, XPathConstants.STRING);
                    String addressLine2 = (String) addressLine2Xpath.evaluate(document, XPathConstants.STRING);
                    String postcode = (String) postcodeXpath.evaluate(document, XPathConstants.STRING);
    
                    
                    
                    
                    
                    /*
                     *	 Checks the DOM for a frequent flyer node
                     *	 If a frequentFlyer node exists then call the frequentflyer services
                     *   and record the new frequent flyer points to be passed back to the client.
                     */
                    String frequentFlyerPoints ="";
                    // Optional element; absent means an empty string and no loyalty lookup.
                    XPathExpression frequentFlyerXpath = xpath.compile("/bookFlightRequest/frequentFlyer/text()");
            		String frequentFlyer = (String) frequentFlyerXpath.evaluate(document, XPathConstants.STRING);
                    
                    
                	
            		// Opened before any branch that can return, so the finally block is what
            		// closes it on early returns as well.
            		jdbcConnection = dataSource.getConnection();
    
            		// If we have not been given a frequent flyer number on the Frequent Flyer request queue
            		// reply with an error message
            		
		                if(replyDestination.toString().endsWith("quavanix.booking.ff.reply")){
		                	// Requests sent with a reply queue ending in the frequent flyer suffix
		                	// must name a member. Without one, the request is rejected before
		                	// seats or payment are touched.
		                	if(frequentFlyer.equals("")){ // If no frequent flyer ID on the Frequent flyer request - reply with error
		                		messageResponse = "Error - Frequent Flyer number not provided.";  
		                		log("[ERROR 001] " + messageResponse);
					            responseXML =createErrorXML(messageResponse);
					            sendReply(replyDestination,correlationId,responseXML);	            
					            // Returning from inside the try still runs the finally block, so
					            // the JDBC connection is closed.
					            return;
		                	}
		                }
		                	
		                // If we have been given an FF ID contact the Frequent Flyer Web service
		                // If the lookup fails, the points are reported as an error text
		                if(!frequentFlyer.equals("")){
		        			// After this block the value is the service's text, "Error contacting
		        			// service" from getAirMilesForTrip, or "Not Found" when the airport
		        			// query or the call throws.
		        			frequentFlyerPoints = "Error";
		            		try{		            		
			            		// Finds the departure and arrival airports for the flight, which
			            		// the loyalty service needs to price the trip.
			            		PreparedStatement pstatement = jdbcConnection.prepareStatement("SELECT DEP_AIRPORT, ARR_AIRPORT FROM FLIGHTS WHERE FLIGHT_NO =?");
			            		pstatement.setString(1, flightNumber);					            		
			            		pstatement.execute();
			            		ResultSet resultSet = pstatement.getResultSet();
			            		
			            		// Placeholders sent to the loyalty service when FLIGHTS has no row
			            		// for the flight number.
			            		String dep_airport = "YYY";
								String arr_airport = "ZZZ";
								if(resultSet.next()){
									dep_airport = resultSet.getString(1);
									arr_airport = resultSet.getString(2);
								}	
								resultSet.close();
								pstatement.close();
			            		
			            		System.out.println("BookingProcessor#onMessage: FrequentFlyerLookup from " + dep_airport + " to " + arr_airport);
			            		frequentFlyerPoints = getAirMilesForTrip(frequentFlyer, dep_airport, arr_airport);
			            		
			            		}  
					            catch(Exception e){
					            	// A loyalty lookup failure never blocks the booking; it only
					            	// changes the points text in the reply.
					            	frequentFlyerPoints = "Not Found";
					            	System.out.println("BookingProcessor caught an exception");
			                        e.printStackTrace(System.out);
					            }
				            
		        			}
	                
	                
	                
	                
	                
            	
    
                // Invoke the AvailableSeats service to ensure there is a seat available
                boolean seatsAvailable = checkAvailableSeats(flightNumber, weekNumber);
                // False both when the service says no and when the call fails; in either case
                // warningMessage holds the text used for the error.
                if (!seatsAvailable) {
                    messageResponse = "Error - " + warningMessage;
                    log("[ERROR 002] " + messageResponse);
                    responseXML = createErrorXML(messageResponse);
    
                }
             
                else {
                    // Message clients from external payment systems and obtain a reservation number
                    Queue paymentProcessingQueue = pickPaymentQueue(cardType);
                    // Any card type other than the three exact lowercase names lands here, so
                    // "Worldwide" is rejected the same as an empty value.
                    if (paymentProcessingQueue == null) {
                        messageResponse = "Error - Invalid payment card type: " + cardType;
                        log("[ERROR 003] " + messageResponse);
                        responseXML = createErrorXML(messageResponse);
                    }
                    else {
                        // Called only after the type was accepted above, so the reply-queue
                        // fallback to multinational is reached only for "multinational".
                        Queue paymentProcessingReplyQueue = pickPaymentReplyQueue(cardType);

                        // Card values are XML-escaped while the payment document is built, so
                        // characters such as '&' in a name cannot break its structure.
                        String paymentXML = createPaymentXML(cardType, cardNumber, cardSecurityCode, cardHoldersName, addressLine1, addressLine2, postcode);
                        System.out.println("BookingProcessor#onMessage(..): paymentXML created"); 
      
                        // Log a warning if any of the customer details are missing
                        if (passengerFirstName.equals("")) {
                            // These warnings only go to the log file; none of them stops the
                            // booking.
                            log("[WARNING 001] Incorrect customer details: first name is missing.");
                        }
                        
                        if (passengerLastName.equals("")) {
                            log("[WARNING 002] Incorrect customer details: last name is missing.");
                        }

                        if (passengerGender.equals("")) {
                            log("[WARNING 003] Incorrect customer details: gender is missing.");
                        }
                        
                        if (weekNumber.equals("")) {
                            log("[WARNING 004] Incorrect customer details: week number is missing.");
                        }
                        
                        if (flightNumber.equals("")) {
                            log("[WARNING 005] Incorrect customer details: flight number is missing.");
                        }
                        
                        if (flightPrice.equals("")) {
                            log("[WARNING 006] Incorrect customer details: flight price is missing.");
                        }
                        
                        if (cardType.equals("")) {
                        	log("[WARNING 007] Incorrect customer details: card type is missing.");
                        }
                        
                        if (cardNumber.equals("")) {
                        	log("[WARNING 008] Incorrect customer details: card number is missing.");
                        }
                        
                        if (cardSecurityCode.equals("")) {
                        	log("[WARNING 009] Incorrect customer details: card security code is missing.");
                        }
                        
                        if (cardHoldersName.equals("")) {
                        	log("[WARNING 010] Incorrect customer details: card holders name is missing.");
                        }
                        
                        if (addressLine1.equals("") && addressLine2.equals("")) {
                        	// Warns only when both address lines are empty; either line alone is
                        	// enough.
                        	log("[WARNING 011] Incorrect customer details: address is missing.");
                        }
                        
                        if (postcode.equals("")) {
                        	log("[WARNING 012] Incorrect customer details: postcode is missing.");
                        }
                        
                        // Find out the first name, middle name and last name of the person on the card
                        String[] cardHoldersNameParts = cardHoldersName.toLowerCase().split(" ");
                        String cardHoldersFirstName = "";
                        String cardHoldersMiddleName = "";
                        String cardHoldersLastName = "";
                        String firstNameInitial = "";
                        String middleNameInitial = "";
                        
                        if (cardHoldersNameParts.length == 1) {
                            // A single word, such as "smith", is treated as the last name, leaving
                            // the first name empty.
                            cardHoldersLastName = cardHoldersNameParts[0];
                        }
                        else if (cardHoldersNameParts.length == 2) {
                            cardHoldersFirstName = cardHoldersNameParts[0];
                            cardHoldersLastName = cardHoldersNameParts[1];
                        }
                        else if (cardHoldersNameParts.length >= 3) {
                            // With three or more parts, everything between the first and last word
                            // joins with single spaces into the middle name. "Mary Ann Lee Jones"
                            // gives first "mary", middle "ann lee", last "jones".
                            cardHoldersFirstName = cardHoldersNameParts[0]; 
                            cardHoldersLastName = cardHoldersNameParts[cardHoldersNameParts.length - 1];
                            for (int i = 1; i < cardHoldersNameParts.length - 1; i++) {
                                String space = "";
                                if (i > 1) {
                                    space = " ";
                                }
                                cardHoldersMiddleName += (space + cardHoldersNameParts[i]);
                            }
                        }
                        
                        if (passengerFirstName.length() > 0) {
                            // Initials let a card name like "J Smith" match a passenger called
                            // John Smith.
                            firstNameInitial = passengerFirstName.toLowerCase().substring(0, 1);
                        }
                        
                        if (passengerMiddleName.length() > 0) {
                            middleNameInitial = passengerMiddleName.toLowerCase().substring(0, 1);
                        }
                        
                        // Log a warning if the name on the card doesn't match the passengers name
                        if (!cardHoldersLastName.equals(passengerLastName.toLowerCase()) ||
                            ((!cardHoldersFirstName.equals(passengerFirstName.toLowerCase())) &&
                             (!cardHoldersFirstName.equals(firstNameInitial))) ||
                            (cardHoldersMiddleName.length() > 0 &&
                             (!cardHoldersMiddleName.equals(passengerMiddleName.toLowerCase()) &&
                             (!cardHoldersMiddleName.equals(middleNameInitial))))
                           ) {
                            // Reached when the last names differ, or the card's first name is
                            // neither the passenger's first name nor its initial, or the card has
                            // a middle part that is neither the middle name nor its initial. Card
                            // "J Smith" against passenger John Smith passes; card "Jane Smith"
                            // warns.
                            log("[WARNING 013] Cardholder name does not match passenger name."); 
                        }

                        // Delays processing while bookingLock is held, so each message takes at
                        // least this long.
                        doSomeComplexWork();

                        // The reply text from the payment system is used verbatim as the
                        // reservation number. Null means a timeout or a failure inside the
                        // exchange.
                        String reservationNumber = obtainReservationNumber(paymentProcessingQueue,
                                                                           paymentProcessingReplyQueue,
                                                                           paymentXML);
    
                        if (reservationNumber == null) {
                            messageResponse = "Error - No reservation number received from the payment system.";
                            log("[ERROR 004] " + messageResponse);
                            // This path replies itself and returns instead of falling through to
                            // the common send below.
                            sendReply(replyDestination, correlationId, createErrorXML(messageResponse));
                            return;
                        }
                        
                        System.out.println("BookingProcessor#onMessage(..): reservationNumber: " + reservationNumber);
                        
                        /* Check the existence of the new credit card columns (card_type, card_number, 
                         * card_sec_code) to allow the service to run with an older db schema (without these
                         * columns).
                         */
                        boolean ccColsExist = checkCreditCardDBCols(jdbcConnection);
                        
                        // Update database recording this booking
                        if (ccColsExist) {
                            // Stores the cardholder name, card type and a masked card number
                            // alongside the booking.
                            statement = jdbcConnection.prepareStatement("INSERT INTO RESERVATION (gender, last_name," +
                                " middle_name, first_name, week_number, flight_number, reservation_number," +
                                " price, cardholder_name, card_type, card_number, card_sec_code) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");
                            statement.setString(1, passengerGender);
                            statement.setString(2, passengerLastName);
                            statement.setString(3, passengerMiddleName);
                            statement.setString(4, passengerFirstName);
                            statement.setString(5, weekNumber);
                            statement.setString(6, flightNumber);
                            statement.setString(7, reservationNumber);
                            // The parsed integer is stored rather than the raw text, so "0150" is
                            // recorded as "150".
                            statement.setString(8, String.valueOf(fPrice));
                            statement.setString(9, cardHoldersName);
                            statement.setString(10, cardType);
                            // Only the last four digits of the card number are kept, and never the security code
                            statement.setString(11, cardNumber.replaceAll(".(?=.{4})", "*"));
                            statement.setNull(12, java.sql.Types.VARCHAR);
                            statement.executeUpdate(); 
                        } else {
                            System.out.println("quavanix credit card db columns do not exist. No credit card data stored");
                            // Older schema without the card columns: the same booking fields are
                            // stored, without any card data.
                            statement = jdbcConnection.prepareStatement("INSERT INTO RESERVATION (gender, last_name," +
                                " middle_name, first_name, week_number, flight_number, reservation_number," +
                                " price) VALUES(?,?,?,?,?,?,?,?)");
                            statement.setString(1, passengerGender);
                            statement.setString(2, passengerLastName);
                            statement.setString(3, passengerMiddleName);
                            statement.setString(4, passengerFirstName);
                            statement.setString(5, weekNumber);
                            statement.setString(6, flightNumber);
                            statement.setString(7, reservationNumber);
                            statement.setString(8, String.valueOf(fPrice));
                            statement.executeUpdate(); 
                        }
                        
                    
                        // Loyalty points appear in the reply only when a frequent flyer number was
                        // supplied, because otherwise frequentFlyerPoints stays empty.
                        responseXML = createResponseXML(reservationNumber,frequentFlyerPoints);
                          
                        messageResponse = "Reservation made: " + reservationNumber;                    
                    }
                }
                
                System.out.println("BookingProcessor#onMessage(..): responseXML: " + responseXML); 
                
                
                // Single send point for the seat error, the card-type error and the successful
                // reservation.
                sendReply(replyDestination,correlationId,responseXML);
                
                // Written after the reply has been sent, so a failure to write the log file cannot
                // delay or change the reply.
                log("[INFO] Booking response for " + passengerFirstName + " " + 
                     passengerLastName + " is " + messageResponse);
                }
             
            }
            catch(Throwable t) {
                System.out.println("BookingProcessor caught an exception");
                t.printStackTrace(System.out);
                // Any uncaught failure, including a bad price or a failed insert, becomes an error
                // reply. A throwable with no message yields the text "reason - null".
                messageResponse = "Error - BookingProcessor caught an exception, reason - "+t.getMessage();
                responseXML =createErrorXML(messageResponse);
                sendReply(replyDestination,correlationId,responseXML);
            }
            finally {
                // Only the last statement assigned to this variable is closed here. The statement
                // is closed before its connection.
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException e) {
                        System.out.println("BookingProcessor caught an exception closing the statement");
                        e.printStackTrace(System.out);
                    }
                }
                if (jdbcConnection != null) {
                    try {
                        jdbcConnection.close();
                    } catch (SQLException e) {
                        System.out.println("BookingProcessor caught an exception closing the database connection");
                        e.printStackTrace(System.out);
                    }
                }
            }
        }
        
    }
    // Opens a fresh JMS connection for each reply and sets the reply's correlation ID to the
    // request's message ID, so the requester can match the reply to its request. Any failure,
    // including from the commit, is printed and not rethrown, so onMessage continues as if the
    // reply had been sent.
    private void sendReply(Destination replyDestination,String correlationId,String responseXML){
        	
        	javax.jms.Connection jmsConnection = null;
        	javax.jms.Session session = null;
        	javax.jms.MessageProducer messageProducer = null;
            try {
                // Send a reply message back to the sender of the original request
                jmsConnection = connectionFactory.createConnection();
                jmsConnection.start();

                // Non-transacted and auto-acknowledged, so the send does not wait for a JMS
                // session commit.
                session = jmsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                System.out.println("BookingProcessor#onMessage(..): Reply session created");  

                System.out.println("BookingProcessor#onMessage(..): replyDestination: " + replyDestination);
                
                messageProducer = session.createProducer(replyDestination);
                
                TextMessage responseMessage = session.createTextMessage();
                responseMessage.setText(responseXML);
                responseMessage.setJMSCorrelationID(correlationId);
                
                System.out.println("BookingProcessor#onMessage(..): responseMessage created");  
                
                messageProducer.send(responseMessage);
                
                System.out.println("BookingProcessor#onMessage(..): responseMessage sent");  
                    
                // Ends the user transaction begun in obtainReservationNumber before it waited for
                // the payment reply.
                mdc.getUserTransaction().commit();

                System.out.println("BookingProcessor#onMessage(..): UserTransaction committed");                 
            
                
            }
            catch(Throwable t) {
                System.out.println("BookingProcessor caught an exception while sending back reply");
                t.printStackTrace(System.out);
            }
        	finally {
        			// Resources are closed in reverse order of creation, and each close failure is
        			// printed independently so the later closes still run.
        			if(messageProducer != null) {
        					try {
								messageProducer.close();
							} catch (JMSException e) {
							        System.out.println("BookingProcessor caught an exception closing the message producer");
		                            e.printStackTrace(System.out);
							}
        			}
        			if(session != null) {
        					try {
								session.close();
							} catch (JMSException e) {
							        System.out.println("BookingProcessor caught an exception closing the session");
		                            e.printStackTrace(System.out);
							}
        			}
        			if(jmsConnection != null) {
        					try {
								jmsConnection.close();
							} catch (JMSException e) {
							        System.out.println("BookingProcessor caught an exception closing the jms connection");
		                            e.printStackTrace(System.out);
							}
        			}
        	}
    }
    
    // Sleeps for the number of milliseconds in system property
    // com.quavanix.booking.processTimeMillis, or 1000 when it is unset or not a number. An
    // interrupt ends the sleep early and processing continues.
    private void doSomeComplexWork()
    {
       try {
          Thread.sleep(Long.getLong("com.quavanix.booking.processTimeMillis", 1000));
       }
       catch (InterruptedException e) {
           
       }
    }
    
    private Document parseMessageTextToXML(TextMessage textMessage)    {
        Document doc = null;
        try {
            // Any failure, from reading the text to parsing it, is printed, and null is returned.
            String messageText = textMessage.getText();
            System.out.println("BookingProcessor#parseMessageTextToXML(..): messageText received"); 
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations so no external entities are resolved
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setIgnoringElementContentWhitespace(true);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            InputSource inputSource = new InputSource();
            // Parses from a character stream, so the text is read as the Java string it already is
            // and no byte encoding is detected.
            inputSource.setCharacterStream(new StringReader(messageText));
            doc = builder.parse(inputSource); 
        }
        catch(Throwable t){
            System.out.println("BookingProcessor#parseMessageTextToXML caught an exception");
            t.printStackTrace(System.out);
        }
        return doc;
    }
    
    // Builds the payment request document in the Payment schema's default namespace, with every
    // field escaped by escapeXml.
    private String createPaymentXML(String cardType, String cardNumber, 
                                    String cardSecurityCode, String cardHoldersName,
                                    String addressLine1, String addressLine2,
                                    String postcode) {
        
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<payment " +
            "xmlns=\"http://reservations.quavanix.com/schemas/Payment\">" +
            "<cardType>" + escapeXml(cardType) + "</cardType>" +
            "<cardNumber>" + escapeXml(cardNumber) + "</cardNumber>" +
            "<cardSecurityCode>" + escapeXml(cardSecurityCode) + "</cardSecurityCode>" +
            "<cardHoldersName>" + escapeXml(cardHoldersName) + "</cardHoldersName>" +
            "<addressLine1>" + escapeXml(addressLine1) + "</addressLine1>" +
            "<addressLine2>" + escapeXml(addressLine2) + "</addressLine2>" +
            "<postcode>" + escapeXml(postcode) + "</postcode>" +
            "</payment>";
    }

    // Replaces the five characters with predefined XML entities and copies everything else. "A&B
    // <x>" becomes "A&amp;B &lt;x&gt;". Null input returns null.
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // Success reply in the BookFlightResponse namespace. The reservation number and points are
    // escaped, and the loyaltyPoints element is added only for non-empty points.
    private String createResponseXML(String reservationNumber,String frequentFlyerPoints) {
        
    	String status = "SUCCESS";
        String response = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
        "<bookFlightResponse " +
        "xmlns=\"http://reservations.quavanix.com/schemas/BookFlightResponse\">" +
        "<status>" + status + "</status>" +
        "<newReservationNumber>" + escapeXml(reservationNumber) + "</newReservationNumber>";
         
        // If Frequent Flyer points were looked up send them to the client as Response XML
        if(!frequentFlyerPoints.equals("")){
        	response = response + "<loyaltyPoints>"+escapeXml(frequentFlyerPoints)+"</loyaltyPoints>";
        }
       
        response = response + "</bookFlightResponse>";
    
        return response;
    }
    
    // Error reply in the same namespace as the success reply, with status ERROR and the escaped
    // message text in a message element.
    private String createErrorXML(String errorMessage) {
        
        String status = "ERROR";
        String response = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
        "<bookFlightResponse " +
        "xmlns=\"http://reservations.quavanix.com/schemas/BookFlightResponse\">" +
        "<status>" + status + "</status>" +
        "<message>" + escapeXml(errorMessage) + "</message>" +
        "</bookFlightResponse>");
                
        return response;
    }
    
    // Sends the payment XML with a fresh UUID correlation ID and the reply queue set as
    // JMSReplyTo, then waits for the reply carrying that ID. The send is bracketed by its own
    // begin and commit. The transaction begun afterwards is still open when this method returns,
    // whatever the outcome. Connection and session failures before the try propagate to onMessage.
    private String obtainReservationNumber(Queue queue, Queue replyQueue, String paymentBody) throws JMSException {
        
        javax.jms.Connection jmsConnection = null;
        javax.jms.MessageProducer messageProducer = null;
        javax.jms.MessageConsumer replyConsumer = null;        
        
        // Send a payment request message to the given payment system
        // Obtain a reservation number as the response
        jmsConnection = connectionFactory.createConnection();
        // Not closed explicitly; under the JMS API, closing the connection in the finally block
        // also closes its sessions.
        javax.jms.Session session = jmsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);   
        
        try {
            mdc.getUserTransaction().begin();
		    jmsConnection.start();
		    
		    messageProducer = session.createProducer(queue);
		    TextMessage paymentMessage = session.createTextMessage();
		    
		     // Create a correlation id
             String correlationId = UUID.randomUUID().toString();
		    
		     paymentMessage.setText(paymentBody);
		     paymentMessage.setJMSReplyTo(replyQueue);
		     paymentMessage.setJMSCorrelationID(correlationId);
		     
		    // Committed before waiting, so the payment request goes out before the receive below
		    // starts.
		    messageProducer.send(paymentMessage);
		    mdc.getUserTransaction().commit();
		
		    // Wait for the payment response carrying our correlation id
		    mdc.getUserTransaction().begin();
		    // The selector only accepts the reply for this request. A UUID contains only hex
		    // digits and hyphens, so it needs no quoting inside the selector string.
		    replyConsumer = session.createConsumer(replyQueue, "JMSCorrelationID='" + correlationId + "'");

            System.out.println("BookingProcessor#obtainReservationNumber - Created correlation id: " + correlationId);           

            // Default 90 seconds
            long timeoutMillis = 90000;

            try {
                // System property in milliseconds: "30000" waits 30 seconds, a non-numeric value
                // keeps 90000, and "0" makes receive wait with no time limit.
                String timeoutValue = System.getProperty("quavanix.payment.timeout");

                if (timeoutValue != null) {
                    timeoutMillis = Long.parseLong(timeoutValue);
                }
            } 
            catch (Exception e) {
                // Ignore and go with the default timeout of 90 seconds.
            }
            Message responseMsg = replyConsumer.receive(timeoutMillis);

            if (responseMsg != null) {
               // A reply that is not a TextMessage throws ClassCastException here, is caught
               // below, and gives null.
               return ((TextMessage)responseMsg).getText();
            }
            else {
                System.out.println("BookingProcessor#obtainReservationNumber timed out waiting for payment response");
            }
        }
        catch(Throwable t){
            System.out.println("BookingProcessor#obtainReservationNumber caught an exception");
            t.printStackTrace(System.out);
        }
        finally {
            if (replyConsumer != null) {
                try {
                    replyConsumer.close();
                }
                catch(JMSException e){
                    System.out.println("BookingProcessor#obtainReservationNumber caught an exception closing reply consumer");
                    e.printStackTrace(System.out);
                }
            }
            if (messageProducer != null) {
                try {
                    messageProducer.close();
                }
                catch(JMSException e){
                    System.out.println("BookingProcessor#obtainReservationNumber caught an exception closing message producer");
                    e.printStackTrace(System.out);
                }
            }

            if (jmsConnection != null) {
                try {
                    jmsConnection.close();
                }
                catch(JMSException e){
                    System.out.println("BookingProcessor#obtainReservationNumber caught an exception closing jms connection");
                    e.printStackTrace(System.out);
                }
            }
        } 
        
        // Reached on timeout or on any caught failure; onMessage treats null as "no reservation
        // number received".
        return null;
    } 

    // Matches exact lowercase strings; returns null for any other value, including an empty one.
    private Queue pickPaymentQueue(String cardType) {
        
        // Pick the right external payment system to process the booking
        if ("worldwide".equals(cardType)) {
            return worldwideQueue;    
        }
        else if ("global".equals(cardType)) {
            return globalQueue;
        }
        else if ("multinational".equals(cardType)) {
            return multinationalQueue;           
        }
     
        return null;
    }
    
    // Any type other than "worldwide" or "global" falls through to the multinational reply queue,
    // so callers must first validate the type with pickPaymentQueue.
    private Queue pickPaymentReplyQueue(String cardType) {
        
        // Pick the right external payment system reply to process the booking
        if ("worldwide".equals(cardType)) {
            return worldwideReplyQueue;    
        }
        else if ("global".equals(cardType)) {
            return globalReplyQueue;
        }
      
        // Must be multinational
        return multinationalReplyQueue;
        
    }

    /* Check the existence of the new credit card columns (card_type, card_number, 
     * card_sec_code) to allow the service to run with an older db schema (without these
     * columns).
     */
    private synchronized boolean checkCreditCardDBCols(java.sql.Connection connection) 
                                                                  throws SQLException {
        // After the first call, later calls return the cached result without touching the
        // database, so a column added later is not noticed while the class stays loaded.
        if (colsChecked) {
            return creditCardCols;
        }

        DatabaseMetaData dmd = connection.getMetaData();
        // Uses the CARD_TYPE column alone as the marker for the newer schema; the other card
        // columns are not checked.
        ResultSet mrs = dmd.getColumns(null, null, "RESERVATION", "CARD_TYPE");

        if (mrs.next())
            creditCardCols = true;

        mrs.close();

        colsChecked = true;

        return creditCardCols;
    }



    // Appends one line to logs/quavanix.log, resolved against the process working directory,
    // opening and closing the file on each call. If the file cannot be opened, for example because
    // the directory is missing, the line goes to standard output instead.
    private void log(String text) {

        try {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter("logs/quavanix.log", true)));
            out.println(text);
            out.close();
        } catch (IOException e) {
           System.out.println("BookingProcessor#log failed to write to log file");
           System.out.println("BookingProcessor#log data:" + text);
        }
    }
    
    /**
     * Call the AvailableSeats web service
     * @param flightNumber
     * @param weekNumber
     * @return true if seats are available; otherwise warningMessage holds the reason
     */
	
	private boolean checkAvailableSeats(String flightNumber,String weekNumber) {
		// Builds a SOAP request with an empty header and a tns:checkAvailableSeats element holding
		// unqualified flightNumber and weekNumber children, then posts it to availableSeatsURL.
		// Inside the response's "return" element it reads three nodes by position: clear-to-book
		// status, confirmation code and warning. Any exception, such as a missing response element
		// or child node, leaves the result false and replaces warningMessage with a fixed
		// communication error text.
		boolean seatsAvailable = false;
		try {
			SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
			SOAPConnection connection = soapConnectionFactory.createConnection();
			
			MessageFactory factory = MessageFactory.newInstance();
			SOAPMessage message = factory.createMessage();
			
			MimeHeaders mimeHeader = message.getMimeHeaders();
			// SOAPAction header value expected by the seats service, including the surrounding
			// quotes.
			mimeHeader.setHeader("SOAPAction", "\"checkseats\"");
			
			// Set a Header and a Body into the RPC envelope
			SOAPHeader header = message.getSOAPHeader();
			SOAPBody body = message.getSOAPBody();
			
			// The envelope is sent with no SOAP header at all.
			header.detachNode();
			
			// method call
			QName bodyName = new QName("http://app.availableseats.quavanix.com/", 
						               "checkAvailableSeats", "tns");
			SOAPBodyElement bodyElement = body.addBodyElement(bodyName);
			
			// first argument
			QName flightNumberName = new QName("flightNumber");
			SOAPElement arg0;
			
			arg0 = bodyElement.addChildElement(flightNumberName);
			arg0.addTextNode(flightNumber);
			
			// second argument
			QName weekNumberName = new QName("weekNumber");
			SOAPElement arg1 = bodyElement.addChildElement(weekNumberName);
			arg1.addTextNode(weekNumber);

		
			System.out.println("URL to call is:" + availableSeatsURL.toString());
			System.out.println("Outgoing Message:");
			System.out.println(getSOAPMessageAsString(message));
			System.out.println();
			//Send rpc-literal message
			SOAPMessage response  = connection.call(message, availableSeatsURL);
			
			System.out.println("Incoming Response: ");
			System.out.println(getSOAPMessageAsString(response));
			System.out.println();
			connection.close();
			
			// Process the SOAP response
			SOAPBody soapBody = response.getSOAPBody();
			QName responseName = new QName("http://app.availableseats.quavanix.com/", 
					"checkAvailableSeatsResponse", "tns");
			
			Iterator iterator = soapBody.getChildElements(responseName);
			// Takes the first response element; if there is none, next() throws and the caught
			// exception leaves the result false.
			bodyElement = (SOAPBodyElement)iterator.next();
			
			Node responseElement = bodyElement.getFirstChild();
			
			// Skip over whitespace
             while(responseElement.getNodeType() == Node.TEXT_NODE || !responseElement.getNodeName().equals("return")){
            	 // Skips text nodes and any element not named "return". If no such sibling exists,
            	 // the walk reaches null, and the resulting exception is caught as a failed call.
            	 responseElement = responseElement.getNextSibling();
             }
             
             Node clearToBookStatusElement = responseElement.getFirstChild();
             String clearToBookStatus = "false";
             
     		if(clearToBookStatusElement.getFirstChild() != null) { 
     			clearToBookStatus = clearToBookStatusElement.getFirstChild().getNodeValue();
     			
     			// clearToBookStatus = true means seats are available on this flight
     			System.out.println("Are there seats available on this flight? " + clearToBookStatus);
     			// Case-insensitive: "true" or "TRUE" means available, and any other text,
     			// including "yes", means not available.
     			seatsAvailable = Boolean.parseBoolean(clearToBookStatus);
     			
     		}
             
     			//get confirmation Code
     			Node confirmationCodeElement = clearToBookStatusElement.getNextSibling();
     			 
     			// The confirmation code and the warning are read from the nodes that follow the
     			// status node, in that order.
     			String confirmationCode = "No confirmation code received.";
     			if (confirmationCodeElement.getFirstChild() != null) {
     				confirmationCode = confirmationCodeElement.getFirstChild().getNodeValue();
     			}

                Node warningElement = confirmationCodeElement.getNextSibling();
                String warning = "No warning message received from AvailableSeats service.";
                if (warningElement.getFirstChild() != null) {
                    warning = warningElement.getFirstChild().getNodeValue();
                }
                // Set even when seats are available, but onMessage only reads it when they are
                // not.
                warningMessage = warning;
     			
     			// Only the confirmation code is written to the log file; the warning text is used
     			// in the error reply.
     			log("[INFO] " + confirmationCode);
     			System.out.println("BookingProcessor#onMessage: AvailableSeats Confirmation Code:  " + confirmationCode);
     		
     				
		} catch (Exception e) {
			System.out.print(e.getMessage());
            warningMessage = "There was a problem communicating with the AvailableSeats web service\n please ensure it is active and that the details are correct.";
           
			e.printStackTrace();
		}
		return seatsAvailable;		
	}
	
	// Builds a tns:getAirMilesForTrip request with airMilesId, depAirport and destAirport children
	// and posts it to frequentflyerURL. It returns the text of the first child of the response's
	// "return" element. Any exception returns the preset "Error contacting service", which
	// onMessage passes to the client as the points value.
	private String getAirMilesForTrip(String airMilesId,String depAirport,String destAirport) {
		
		String airMilesAvailable = "Error contacting service";
		
		try {				
			SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
			SOAPConnection connection = soapConnectionFactory.createConnection();
			
			MessageFactory factory = MessageFactory.newInstance();
			SOAPMessage message = factory.createMessage();
			
			MimeHeaders mimeHeader = message.getMimeHeaders();
			// SOAPAction header value expected by the loyalty service, including the surrounding
			// quotes.
			mimeHeader.setHeader("SOAPAction", "\"frequentflyer\"");
			
			// Set a Header and a Body into the RPC envelope
			SOAPHeader header = message.getSOAPHeader();
			SOAPBody body = message.getSOAPBody();
			
			header.detachNode();
			
			// method call
			QName bodyName = new QName("http://app.frequentflyer.quavanix.com/", "getAirMilesForTrip", "tns");
			SOAPBodyElement bodyElement = body.addBodyElement(bodyName);
			
			// first argument
			QName airMilesIdName = new QName("airMilesId");
			SOAPElement arg0 = bodyElement.addChildElement(airMilesIdName);
			arg0.addTextNode(airMilesId);
			
			// second argument
			QName depAirportName = new QName("depAirport");
			SOAPElement arg1 = bodyElement.addChildElement(depAirportName);
			arg1.addTextNode(depAirport);
			
			// third argument
			QName destAirportName = new QName("destAirport");
			SOAPElement arg2 = bodyElement.addChildElement(destAirportName);
			arg2.addTextNode(destAirport);
		
			System.out.println("URL to call is:" + frequentflyerURL.toString());
			System.out.println("Outgoing Message:");
			System.out.println(getSOAPMessageAsString(message));
			System.out.println();
			//Send rpc-literal message
			SOAPMessage response  = connection.call(message, frequentflyerURL);
			
			System.out.println("Incoming Response: ");
			System.out.println(getSOAPMessageAsString(response));
			System.out.println();
			connection.close();
			
			// Process the SOAP response
			SOAPBody soapBody = response.getSOAPBody();
			QName responseName = new QName("http://app.frequentflyer.quavanix.com/", "getAirMilesForTripResponse", "tns");
			
			Iterator iterator = soapBody.getChildElements(responseName);
			bodyElement = (SOAPBodyElement)iterator.next();
			
			Node responseElement = bodyElement.getFirstChild();
			
			// Skip over whitespace
             while(responseElement.getNodeType() == Node.TEXT_NODE || !responseElement.getNodeName().equals("return")){
            	 responseElement = responseElement.getNextSibling();
             }
            
             
             // Returns the first child's text only; an empty "return" element throws on the null
             // child, and the caught exception yields the preset error text.
             airMilesAvailable = responseElement.getFirstChild().getNodeValue();
             System.out.println("The total is "+airMilesAvailable);
             return airMilesAvailable;
             
		} catch (Exception e) {
			System.out.print(e.getMessage());
			e.printStackTrace();
		}
		return airMilesAvailable;		
		
	}
	
		// Pretty-prints the SOAP part with an identity transformer and a two-space indent,
		// decoding the bytes with the platform default charset. It returns null on failure, which
		// the callers' println calls print as "null".
		public static String getSOAPMessageAsString(SOAPMessage soapMessage) {
		    try {
		        TransformerFactory tff = TransformerFactory.newInstance();
		        Transformer tf = tff.newTransformer();
		        
		        // Set formatting
		        tf.setOutputProperty("indent", "yes");
		        // Indent width key recognised by the JDK's built-in transformer; other
		        // transformers may ignore it.
		        tf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		        
		        Source sc = soapMessage.getSOAPPart().getContent();
		        ByteArrayOutputStream streamOut = new ByteArrayOutputStream();
		        StreamResult result = new StreamResult(streamOut);
		        tf.transform(sc, result);
		        return streamOut.toString();
		    } catch (Exception e) {
		        System.out.println("Exception in getSOAPMessageAsString " + e.getMessage());
		        return null;
		    } 
		  }
	
}
