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
import java.util.Scanner;

import org.apache.maven.model.Resource;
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
		resource.setDirectory(folder.getRoot().getPath());

		ServerMojo mojo = new ServerMojo();
		mojo.project = new MavenProject();
		mojo.project.getBuild().addResource(resource);
		try (ServerSocket socket = new ServerSocket(0)) {
			mojo.port = socket.getLocalPort();
		}

		InputStream stdin = System.in;
		PipedOutputStream enter = new PipedOutputStream();
		System.setIn(new PipedInputStream(enter));
		try {
			Thread execute = new Thread(() -> {
				try {
					mojo.execute();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			execute.start();

			HttpURLConnection found = connect(mojo.port, "js/app.js");
			try (Scanner body = new Scanner(found.getInputStream(), "UTF-8")) {
				assertEquals("var app = 1;", body.useDelimiter("\\A").next());
			}
			assertEquals(404, connect(mojo.port, "js/missing.js").getResponseCode());

			enter.write('\n');
			enter.flush();
			execute.join(10000);
			assertFalse(execute.isAlive());
		} finally {
			System.setIn(stdin);
		}
	}

	/** Retries until the server thread listens. */
	private static HttpURLConnection connect(int port, String path) throws Exception {
		for (int i = 0;; i++) {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/" + path).openConnection();
			try {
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
