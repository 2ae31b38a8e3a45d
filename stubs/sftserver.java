// Stand-in for the transfer server that sft talks to (SERVLET_BASE), which can't be had here.
// It does the real work of the members sft calls, on 127.0.0.1:
//   java stubs/sftserver.java PORT STORAGE_DIR USER:PASS...
// Files are kept under STORAGE_DIR/<app>/. Its TLS key is made with the JDK's keytool in
// sftserver.p12 (password changeit) in the folder it is started from, where none exists yet.
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class sftserver {

	static final String KEYSTORE = "sftserver.p12";
	static final char[] STOREPASS = "changeit".toCharArray();

	static Path storage;
	static Map<String, String> users = new HashMap<>();
	//files marked downloaded
	static Set<Path> marked = new HashSet<>();

	public static void main(String[] args) throws Exception
	{
		storage = Path.of(args[1]);
		for(int i=2; i<args.length; i++) {
			users.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
		}

		if(!new File(KEYSTORE).exists()) {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "sftserver",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
					"-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", KEYSTORE,
					"-storepass", String.valueOf(STOREPASS)).inheritIO().start().waitFor();
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try(InputStream in = Files.newInputStream(Path.of(KEYSTORE))) {
			ks.load(in, STOREPASS);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, STOREPASS);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", sftserver::handle);
		server.start();
		System.out.println("sftserver listening on https://localhost:" + args[0] + "/files/sft_auto");
	}

	static void handle(HttpExchange ex) throws IOException
	{
		try {
			ex.getResponseHeaders().add("Set-Cookie", "SFTSESSION=" + UUID.randomUUID());
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			boolean known = false;
			if(auth != null && auth.startsWith("Basic ")) {
				String cred = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
				int colon = cred.indexOf(':');
				known = colon != -1 && cred.substring(colon + 1).equals(users.get(cred.substring(0, colon)));
			}
			if(!known) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"sft\"");
				send(ex, 401, new byte[0]);
				return;
			}

			String path = ex.getRequestURI().getPath();
			if(path.endsWith("/dirList2")) {
				list(ex);
			} else if(ex.getRequestMethod().equals("POST")) {
				upload(ex);
			} else if("yes".equals(ex.getRequestHeaders().getFirst("xfer_clientdownload"))) {
				Path file = remotePath(ex);
				if(Files.isRegularFile(file)) {
					send(ex, 200, Files.readAllBytes(file));
				} else {
					send(ex, 404, new byte[0]);
				}
			} else if("yes".equals(ex.getRequestHeaders().getFirst("xfer_markdownload"))) {
				if("yes".equals(ex.getRequestHeaders().getFirst("xfer_downloadflag"))) {
					marked.add(remotePath(ex));
				} else {
					marked.remove(remotePath(ex));
				}
				send(ex, 200, new byte[0]);
			} else {
				//the credentialed step of the login
				send(ex, 200, new byte[0]);
			}
		} catch(Exception e) {
			e.printStackTrace();
			send(ex, 500, new byte[0]);
		}
	}

	static void upload(HttpExchange ex) throws IOException
	{
		byte[] body = ex.getRequestBody().readAllBytes();
		String overwrite = ex.getRequestHeaders().getFirst("xfer_fileoverwrite");
		Path file = remotePath(ex).resolve(ex.getRequestHeaders().getFirst("xfer_file_name"));

		if(!users.containsKey(ex.getRequestHeaders().getFirst("xfer_targetuser"))) {
			send(ex, 200, "sft.client:notpresentinldap".getBytes());
			return;
		}
		if(Files.exists(file) && !"Y".equalsIgnoreCase(overwrite)) {
			send(ex, 200, "sft.client:duplicatefile".getBytes());
			return;
		}

		//the part's bytes lie between the blank line after its headers and the closing boundary
		String contentType = ex.getRequestHeaders().getFirst("CONTENT-TYPE");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf("\r\n\r\n") + 4;
		int end = text.lastIndexOf("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9) + "--");
		try {
			Files.createDirectories(file.getParent());
			Files.write(file, Arrays.copyOfRange(body, start, end));
		} catch(IOException e) {
			send(ex, 200, "sft.client:physicalwritingerror".getBytes());
			return;
		}
		send(ex, 200, String.valueOf(end - start).getBytes());
	}

	static void list(HttpExchange ex) throws IOException
	{
		Map<String, String> query = new HashMap<>();
		for(String pair : ex.getRequestURI().getRawQuery().split("&")) {
			int eq = pair.indexOf('=');
			query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		Path app = storage.resolve(query.get("appname"));
		Path dir = app.resolve(query.getOrDefault("remotedir", ""));
		if(!Files.exists(dir)) {
			send(ex, 404, new byte[0]);
			return;
		}
		StringBuilder out = new StringBuilder();
		try(Stream<Path> files = Files.walk(dir)) {
			for(Path p : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
				if("true".equals(query.get("inc")) && marked.contains(p)) {
					continue;
				}
				out.append(app.relativize(p).toString().replace(File.separatorChar, '/')).append(':').append(Files.size(p)).append('\n');
			}
		}
		send(ex, 200, out.toString().getBytes(StandardCharsets.UTF_8));
	}

	//<storage>/<app>/<remote dir> named by the request's headers
	static Path remotePath(HttpExchange ex)
	{
		return storage.resolve(ex.getRequestHeaders().getFirst("xfer_app_name"))
			.resolve(ex.getRequestHeaders().getFirst("xfer_remote_dir"));
	}

	static void send(HttpExchange ex, int code, byte[] body) throws IOException
	{
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if(body.length > 0) {
			ex.getResponseBody().write(body);
		}
		ex.close();
	}
}
