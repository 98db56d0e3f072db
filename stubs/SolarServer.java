// Stand-in for the house's PHP server at PHP_URL, which is not part of this project: a small
// working replacement that serves one house the pages that the sketch calls, on localhost.
// Run: java stubs/SolarServer.java PORT HOUSE_ID PASSWORD
// Each line typed on its standard input is queued as an order for the house.
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SolarServer {

	static List<String> orders = new ArrayList<>();
	static List<String> history = new ArrayList<>();
	static String values = "";

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/solar/php/", exchange -> {
			Map<String, String> query = new HashMap<>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
			String page = exchange.getRequestURI().getPath().substring("/solar/php/".length());
			String body = "";
			int status = 200;
			synchronized (SolarServer.class) {
				if (!args[1].equals(query.get("houseId")) || !args[2].equals(query.get("housePassword"))) {
					status = 403;
					System.out.println(page + ": refused, wrong house or password");
				} else if (page.equals("getOrders.php")) {
					body = String.join("#", orders);
					if (!orders.isEmpty()) System.out.println("orders sent: " + body);
					orders.clear();
				} else if (page.equals("updateValues.php")) {
					values = query.getOrDefault("val", "");
					System.out.println("values: " + values);
				} else if (page.equals("pariodicHandle.php")) {
					history.add(values);
					System.out.println("history entry " + history.size() + ": " + values);
				} else {
					status = 404;
					System.out.println(page + ": no such page");
				}
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		System.out.println("serving house " + args[1] + " on port " + args[0]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (line.isBlank()) continue;
			synchronized (SolarServer.class) {
				orders.add(line.trim());
			}
			System.out.println("order queued: " + line.trim());
		}
	}
}
