// Stand-in for the licence server, which is outside this project: it listens on loopback and
// refuses every request. Run it with: java stubs/LicenseServer.java [port] (27000 by default).
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class LicenseServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27000;
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			while (true) {
				try (Socket client = server.accept()) {
					String feature = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
					System.out.println("refused: " + feature);
					new PrintWriter(client.getOutputStream(), true).println("REFUSED");
				}
			}
		}
	}
}
