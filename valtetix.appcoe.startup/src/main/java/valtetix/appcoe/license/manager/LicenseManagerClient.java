/*
 * Opens a new socket for every request, writes one UTF-8 line and reads one line back. getInstance
 * only sends the empty probe, so holding a client means a server answered when it was made, not
 * that one still does. getFeature then asks again for each feature.
 */
package valtetix.appcoe.license.manager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Client of the licence server. Each request is one line, a feature name (empty to ask whether the
 * server answers), and the server replies with one line: "GRANTED " and the grant, or a refusal.
 * The settings valtetix.appcoe.license.host and valtetix.appcoe.license.port give the server's
 * address, this machine by default.
 */
public class LicenseManagerClient {
	private static final String GRANTED = "GRANTED ";

	private LicenseManagerClient() {
	}

	/**
	 * @return the client
	 * @throws LicenseNotFoundException
	 *             when no licence server answers
	 */
	public static LicenseManagerClient getInstance() throws LicenseNotFoundException {
		LicenseManagerClient client = new LicenseManagerClient();
		client.request("");
		return client;
	}

	/**
	 * @return the server's grant for the feature, or null when it is refused
	 * @throws LicenseNotFoundException
	 *             when no licence server answers
	 */
	public String getFeature(String name) throws LicenseNotFoundException {
		String reply = request(name);
		return reply.startsWith(GRANTED) ? reply.substring(GRANTED.length()) : null;
	}

	private String request(String line) throws LicenseNotFoundException {
		// Read on every request, so a change to either property takes effect at the next request.
		String host = System.getProperty("valtetix.appcoe.license.host", "localhost");
		// Integer.getInteger falls back to 27000 when the property is missing or not a number.
		int port = Integer.getInteger("valtetix.appcoe.license.port", 27000);
		try (Socket socket = new Socket(host, port)) {
			new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8).println(line);
			String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(),
					StandardCharsets.UTF_8)).readLine();
			// A server that closes without sending a line counts as no answer, the same as a
			// failed connection.
			if (reply != null) {
				return reply;
			}
		} catch (IOException e) {
			// reported below
		}
		throw new LicenseNotFoundException("No licence server answers at " + host + ":" + port);
	}
}
