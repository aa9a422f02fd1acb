/*
 * Stand-ins for the two outside SOAP services that BookingProcessor calls, which are not part of
 * this project. JDK only. Run: java stubs/SoapServices.java [seats a flight and week, default 100]
 *
 * AvailableSeats, http://localhost:8091/AvailableSeats: keeps the seats taken per flight and week
 * against the capacity; each clear answer takes one seat and gives a confirmation code for it, a
 * full flight answers false with a warning.
 *
 * FrequentFlyer, http://localhost:8092/FrequentFlyer: works out a trip's miles as the great-circle
 * distance between the two airports, adds them to the member's running total and answers that
 * total; an unknown airport gets a SOAP fault.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

public class SoapServices {

    static final String SEATS_NAMESPACE = "http://app.availableseats.quavanix.com/";
    static final String FREQUENT_FLYER_NAMESPACE = "http://app.frequentflyer.quavanix.com/";

    static final double EARTH_RADIUS_MILES = 3958.8;

    // Latitude and longitude in degrees of the airports in the schema's FLIGHTS rows.
    static final Map<String, double[]> AIRPORTS = new HashMap<>();
    static {
        AIRPORTS.put("LHR", new double[] { 51.4700, -0.4543 });
        AIRPORTS.put("JFK", new double[] { 40.6413, -73.7781 });
        AIRPORTS.put("CDG", new double[] { 49.0097, 2.5479 });
        AIRPORTS.put("SYD", new double[] { -33.9399, 151.1753 });
        AIRPORTS.put("LAX", new double[] { 33.9416, -118.4085 });
    }

    interface Operation {
        String answer(Element request) throws Exception;
    }

    public static void main(String[] args) throws IOException {
        int capacity = args.length > 0 ? Integer.parseInt(args[0]) : 100;
        Map<String, Integer> seatsTaken = new HashMap<>();
        serve(8091, "/AvailableSeats", SEATS_NAMESPACE, "checkAvailableSeats", request -> {
            String flightNumber = childText(request, "flightNumber");
            String weekNumber = childText(request, "weekNumber");
            String flightAndWeek = "flight " + flightNumber + " in week " + weekNumber;
            synchronized (seatsTaken) {
                int taken = seatsTaken.getOrDefault(flightAndWeek, 0);
                if (taken >= capacity) {
                    return "<clearToBook>false</clearToBook><confirmationCode></confirmationCode>"
                            + "<warning>No seats left on " + flightAndWeek + "</warning>";
                }
                seatsTaken.put(flightAndWeek, ++taken);
                return "<clearToBook>true</clearToBook><confirmationCode>Seat " + taken + " of " + capacity
                        + " held on " + flightAndWeek + "</confirmationCode><warning></warning>";
            }
        });
        Map<String, Long> milesByMember = new HashMap<>();
        serve(8092, "/FrequentFlyer", FREQUENT_FLYER_NAMESPACE, "getAirMilesForTrip", request -> {
            long miles = Math.round(distanceInMiles(childText(request, "depAirport"), childText(request, "destAirport")));
            synchronized (milesByMember) {
                return String.valueOf(milesByMember.merge(childText(request, "airMilesId"), miles, Long::sum));
            }
        });
        System.out.println("AvailableSeats (" + capacity + " seats a flight and week) on http://localhost:8091/AvailableSeats,"
                + " FrequentFlyer on http://localhost:8092/FrequentFlyer");
    }

    // Answers POSTs of the operation in namespace with <operation>Response holding <return>.
    static void serve(int port, String path, String namespace, String operation, Operation work) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        HttpHandler handler = exchange -> {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Element request = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
                        .getElementsByTagNameNS(namespace, operation).item(0);
                if (request == null) {
                    throw new IllegalArgumentException("Expected " + operation + " in " + namespace);
                }
                String answer = work.answer(request);
                System.out.println(operation + ": " + answer);
                reply(exchange, 200, "<ns2:" + operation + "Response xmlns:ns2=\"" + namespace + "\"><return>"
                        + answer + "</return></ns2:" + operation + "Response>");
            } catch (Exception e) {
                System.out.println(operation + " fault: " + e);
                reply(exchange, 500, "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + e.getMessage()
                        + "</faultstring></soap:Fault>");
            }
        };
        server.createContext(path, handler);
        server.start();
    }

    static String childText(Element parent, String name) {
        return parent.getElementsByTagName(name).item(0).getTextContent().trim();
    }

    // Haversine formula over the two airports' coordinates.
    static double distanceInMiles(String from, String to) {
        double[] a = airport(from), b = airport(to);
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(h));
    }

    static double[] airport(String code) {
        double[] position = AIRPORTS.get(code);
        if (position == null) {
            throw new IllegalArgumentException("Unknown airport: " + code);
        }
        return position;
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
