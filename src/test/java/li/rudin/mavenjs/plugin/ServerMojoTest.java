/*
 * Tests the ServerMojo goal. One test runs it on a background thread with a temporary resource
 * folder and an empty jar dependency, fetches a present file and a missing one over HTTP, then
 * sends Enter on a piped stdin and checks that the goal returns and no longer holds the jar open.
 * The other test checks that a port already in use makes the goal throw MojoExecutionException.
 */
package li.rudin.mavenjs.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Scanner;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.model.Resource;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerMojoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(timeout = 30000)
	public void servesResourcesUntilEnter() throws Exception {
		File js = folder.newFolder("js");
		Files.write(new File(js, "app.js").toPath(), "var app = 1;".getBytes(StandardCharsets.UTF_8));
		Resource resource = new Resource();
		// With the temporary root as the resource directory, the request path js/app.js names the
		// file written above.
		resource.setDirectory(folder.getRoot().getPath());

		File jar = folder.newFile("lib.jar");
		// An empty but well-formed jar, so the dependency can be opened and searched while holding
		// nothing.
		new JarOutputStream(Files.newOutputStream(jar.toPath())).close();
		DefaultArtifact lib = new DefaultArtifact("g", "lib", "1.0", "compile", "jar", null, new DefaultArtifactHandler("jar"));
		lib.setFile(jar);

		ServerMojo mojo = new ServerMojo();
		mojo.project = new MavenProject();
		mojo.project.getBuild().addResource(resource);
		mojo.project.setArtifacts(Collections.singleton(lib));
		// Binding port 0 yields a free port number; the socket is closed at once so the goal can
		// bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			mojo.port = socket.getLocalPort();
		}

		InputStream stdin = System.in;
		PipedOutputStream enter = new PipedOutputStream();
		// A pipe replaces System.in so the test decides when Enter arrives; the finally block
		// restores the real stream.
		System.setIn(new PipedInputStream(enter));
		try {
			Thread execute = new Thread(() -> {
				try {
					mojo.execute();
				} catch (Exception e) {
					// An exception here ends only this thread, so a failed start shows up later as
					// a connection error in the test.
					throw new RuntimeException(e);
				}
			});
			execute.start();

			HttpURLConnection found = connect(mojo.port, "js/app.js");
			try (Scanner body = new Scanner(found.getInputStream(), "UTF-8")) {
				// The \A delimiter makes next() return the whole body at once.
				assertEquals("var app = 1;", body.useDelimiter("\\A").next());
			}
			assertEquals(404, connect(mojo.port, "js/missing.js").getResponseCode());

			enter.write('\n');
			enter.flush();
			execute.join(10000);
			assertFalse(execute.isAlive());
			// The 404 searched the jar; once stopped, the goal must not hold it open.
			try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
				assertFalse(descriptors.anyMatch(fd -> {
					try {
						return Files.readSymbolicLink(fd).equals(jar.toPath());
					} catch (Exception e) {
						return false;
					}
				}));
			}
		} finally {
			System.setIn(stdin);
		}
	}

	@Test(expected = MojoExecutionException.class, timeout = 30000)
	public void failsWhenPortIsTaken() throws Exception {
		ServerMojo mojo = new ServerMojo();
		mojo.project = new MavenProject();
		// The socket stays open while the goal runs, so its bind must fail.
		try (ServerSocket taken = new ServerSocket(0)) {
			mojo.port = taken.getLocalPort();
			mojo.execute();
		}
	}

	/** Retries until the server thread listens. */
	private static HttpURLConnection connect(int port, String path) throws Exception {
		// Up to 101 attempts 100 ms apart, about ten seconds, before the last ConnectException is
		// rethrown.
		for (int i = 0;; i++) {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/" + path).openConnection();
			try {
				// Any HTTP status, a 404 included, returns normally; only a refused connection is
				// retried.
				connection.getResponseCode();
				return connection;
			} catch (java.net.ConnectException e) {
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}
}
