/*
 * Runs sft and passfile end to end, each as a separate JVM in a temporary folder of its own per
 * test. Each test checks the printed output, the files left in that folder, and what the HTTPS
 * server from stubs/sftserver.java wrote into its storage folder. One server is started in
 * @BeforeAll and destroyed in @AfterAll, so its store and its set of marked downloads are shared
 * by every test; each test keeps apart by using its own app name. run stores the child's exit code
 * in a static field, which a test must read right after the call.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs sft as users run it, each in a working folder of its own, against the transfer server's
// stand-in in stubs/, started the way the README starts it.
class sftTest {

	/**
	 * The location sft.class was loaded from. It is passed as -cp to the child JVMs, and going two
	 * levels up from it reaches the folder that holds stubs/.
	 */
	static String classes;
	static String base;
	static Path store;
	static Process server;
	static int exitCode;

	/**
	 * The server's working folder, shared by the whole class. The server creates sftserver.p12
	 * there, and the same file serves as the clients' trust store.
	 */
	@TempDir
	static Path serverDir;

	@TempDir
	Path work;

	@BeforeAll
	static void startServer() throws Exception
	{
		classes = new File(sft.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// Binding port 0 makes the OS choose a free port. The socket is closed again so the server
		// can bind that number.
		int port;
		try(ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		store = Files.createDirectory(serverDir.resolve("store"));
		Path stub = Path.of(classes, "..", "..", "stubs", "sftserver.java").normalize();
		// Starts the server from its source file in java's single-file mode. The arguments are the
		// port, the storage folder and user:password pairs.
		server = new ProcessBuilder(java(), stub.toString(), String.valueOf(port), store.toString(), "alice:secret", "bob:bobpw")
			.directory(serverDir.toFile()).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String line;
		// Waits until the server prints its listening line. A null line means its output ended
		// before that line appeared.
		while((line = out.readLine()) != null && !line.startsWith("sftserver listening")) {
		}
		assertTrue(line != null, "the stand-in did not start");
		base = "https://localhost:" + port + "/files/sft_auto";
	}

	@AfterAll
	static void stopServer()
	{
		server.destroy();
	}

	static String java()
	{
		return System.getProperty("java.home") + "/bin/java";
	}

	String run(String main, String... args) throws Exception
	{
		// The trust store is the server's own PKCS12 key with its password, so the TLS handshake
		// with localhost succeeds.
		List<String> cmd = new ArrayList<>(List.of(java(), "-Dsft.servlet.base=" + base,
				"-Djavax.net.ssl.trustStore=" + serverDir.resolve("sftserver.p12"),
				"-Djavax.net.ssl.trustStorePassword=changeit", "-cp", classes, main));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(work.toFile()).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, with stderr merged in, so the child never
		// blocks on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		exitCode = p.waitFor();
		return out;
	}

	Path write(Path file, String text) throws Exception
	{
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	@Test
	void usageInvalidMethodAndLogRotation() throws Exception
	{
		// xfer.log is made one byte over ten million. The run below must then move it to
		// xfer.log.old and start a new, smaller xfer.log.
		try(RandomAccessFile log = new RandomAccessFile(work.resolve("xfer.log").toFile(), "rw")) {
			log.setLength(10000001);
		}
		assertTrue(run("sft").contains("sft get [app-name] [local-path] [remote-path] [incremental/full] [user:pass]"));
		assertEquals(10000001, Files.size(work.resolve("xfer.log.old")));
		assertTrue(Files.size(work.resolve("xfer.log")) < 10000001);

		assertTrue(run("sft", "foo", "app1", "a", "b", "c", "d").contains("Invalid method: must be GET or PUT."));
	}

	@Test
	void uploadsFilesAndDirectoriesWithThePasswordFromPfile() throws Exception
	{
		write(work.resolve("a.txt"), "alpha");
		write(work.resolve("data/one.txt"), "one\r\n--x--\r\n");
		write(work.resolve("data/sub/two.txt"), "two");
		// Stores alice's password in pfile in the work folder. The put below names only "alice"
		// without ":pass", so sft has to take the password from there.
		run("passfile", "alice", "secret");

		// Sources are a.txt and the folder data. The folder's contents land directly under inbox
		// without the name data, keeping the sub folder, which gives 3 files. The final N refuses
		// overwrites.
		String out = run("sft", "put", "up", "a.txt", "data", "inbox", "10", "alice", "bob", "N");
		assertTrue(out.contains("3 file(s) uploaded.") && out.contains("File(s) transferred successfully."), out);
		assertEquals("alpha", Files.readString(store.resolve("up/inbox/a.txt")));
		// The body holds CRLF and a boundary-like line to show the content survives the multipart
		// framing. The server cuts only at the last closing boundary.
		assertEquals("one\r\n--x--\r\n", Files.readString(store.resolve("up/inbox/one.txt")));
		assertEquals("two", Files.readString(store.resolve("up/inbox/sub/two.txt")));
	}

	@Test
	void uploadRefusals() throws Exception
	{
		write(work.resolve("a.txt"), "new");
		write(work.resolve("b.txt"), "bee");
		write(store.resolve("refuse/inbox/a.txt"), "old");

		// A wrong password draws a 401 from the server. The target carol is not among the server's
		// users.
		assertTrue(run("sft", "put", "refuse", "a.txt", "inbox", "10", "alice:wrong", "bob")
				.contains("Incorrect username/password combination."));
		assertTrue(run("sft", "put", "refuse", "a.txt", "inbox", "10", "alice:secret", "carol")
				.contains("Target user is invalid or not an active user"));

		String out = run("sft", "put", "refuse", "a.txt", "b.txt", "inbox", "10", "alice:secret", "bob", "N");
		// a.txt already exists and N forbids overwriting, so it keeps "old". b.txt is still sent,
		// so the count is 1.
		assertTrue(out.contains("a.txt : Duplicate file found.  Cannot overwrite.") && out.contains("1 file(s) uploaded."), out);
		assertEquals("old", Files.readString(store.resolve("refuse/inbox/a.txt")));

		out = run("sft", "put", "refuse", "a.txt", "b.txt", "inbox", "10", "alice:secret", "bob", "Y");
		assertTrue(out.contains("2 file(s) uploaded."), out);
		assertEquals("new", Files.readString(store.resolve("refuse/inbox/a.txt")));
	}

	@Test
	void downloadsFullThenIncremental() throws Exception
	{
		write(store.resolve("down/inbox/a.txt"), "alpha");
		write(store.resolve("down/inbox/sub/b.txt"), "beta");
		Files.createDirectory(work.resolve("dl"));

		// A full get copies inbox into dl/inbox and keeps its sub folders.
		String out = run("sft", "get", "down", "dl", "inbox", "full", "alice:secret");
		assertTrue(out.contains("2 files downloaded."), out);
		assertEquals("alpha", Files.readString(work.resolve("dl/inbox/a.txt")));
		assertEquals("beta", Files.readString(work.resolve("dl/inbox/sub/b.txt")));

		// On an incremental listing the server skips marked files, so 0 depends on the full run
		// having marked both files. A local folder that does not exist is not created.
		assertTrue(run("sft", "get", "down", "dl", "inbox", "incremental", "alice:secret").contains("0 files downloaded."));
		assertTrue(run("sft", "get", "down", "missing", "inbox", "full", "alice:secret").contains("Local directory does not exist."));
	}

	@Test
	void downloadsSeveralRemotePaths() throws Exception
	{
		write(store.resolve("multi/inbox/two.txt"), "two");
		write(store.resolve("multi/bare/one.txt"), "one");
		Files.createDirectory(work.resolve("dl"));

		// "/" lists the whole app, which includes inbox/two.txt again. So 1 file from inbox plus 2
		// from "/" makes 3.
		String out = run("sft", "get", "multi", "dl", "inbox", "/", "full", "alice:secret");
		assertTrue(out.contains("3 files downloaded."), out);
		assertEquals("two", Files.readString(work.resolve("dl/inbox/two.txt")));
		assertEquals("one", Files.readString(work.resolve("dl/bare/one.txt")));

		// The space and "&" must be percent-encoded in the listing query, because the server
		// splits that query on "&" before decoding it.
		write(store.resolve("multi/Q&A notes/q.txt"), "q");
		assertTrue(run("sft", "get", "multi", "dl", "Q&A notes", "full", "alice:secret").contains("1 files downloaded."));
		assertEquals("q", Files.readString(work.resolve("dl/Q&A notes/q.txt")));
	}

	@Test
	void incrementalDownloadIntoASingleFileIsMarked() throws Exception
	{
		write(store.resolve("single/inbox/two.txt"), "two");

		// A single remote file is saved under the local file name. Repeating the incremental run
		// gets 0 because the first run marked that file.
		assertTrue(run("sft", "get", "single", "local.txt", "inbox/two.txt", "incremental", "alice:secret").contains("1 files downloaded."));
		assertEquals("two", Files.readString(work.resolve("local.txt")));
		assertTrue(run("sft", "get", "single", "local.txt", "inbox/two.txt", "incremental", "alice:secret").contains("0 files downloaded."));
	}

	@Test
	void batchRunsEveryLineOfTheIni() throws Exception
	{
		write(work.resolve("n.txt"), "night");
		Files.createDirectory(work.resolve("nd"));
		// The "nightly" argument makes sft read nightly_xfer.ini from the work folder. The "#"
		// line is skipped, and the failing get on nosuch does not stop the later lines. The put
		// runs before the last get, so that get finds n.txt.
		write(work.resolve("nightly_xfer.ini"), "# nightly\nget batch nd nosuch full alice:secret\nput batch n.txt night 10 alice:secret bob\nget batch nd night full alice:secret\n");

		run("sft", "nightly");
		assertEquals("night", Files.readString(store.resolve("batch/night/n.txt")));
		assertEquals("night", Files.readString(work.resolve("nd/night/n.txt")));
		String log = Files.readString(work.resolve("xfer.log"));
		assertTrue(log.contains("1 file(s) uploaded.") && log.contains("1 files downloaded."), log);
		assertTrue(log.contains("Remote path is invalid: nosuch"), log);

		// There is no weekly_xfer.ini, so sft prints an error and exits with a nonzero code.
		assertTrue(run("sft", "weekly").contains("weekly_xfer.ini must be in the same directory"));
		assertFalse(exitCode == 0);
	}
}
