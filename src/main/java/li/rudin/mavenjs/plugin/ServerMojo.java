/*
 * Serves the project with HTTPServer on the configured port until Enter is pressed on standard
 * input. The class loader is built from the main resource directories, then the test resource
 * directories, then the resolved artifact files, and is set as the server thread's context loader.
 * execute waits for that thread to end. It then closes the loader and rethrows any exception the
 * thread recorded, wrapped in MojoExecutionException.
 */
package li.rudin.mavenjs.plugin;

import ch.ri.js.server.HTTPServer;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.model.Resource;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;

@Mojo(requiresDependencyResolution = ResolutionScope.TEST, name = "server")
public class ServerMojo extends AbstractMojo {
	
	@Parameter(defaultValue = "8080" )
	int port;
	
	@Parameter(defaultValue = "${project}" )
	MavenProject project;

	@SuppressWarnings("deprecation")
	public void execute() throws MojoExecutionException, MojoFailureException {
		final Log logger = getLog();
		
		try {
			// URLClassLoader searches its URLs in the order given, so resources win over artifact
			// jars with the same entry.
			Vector<URL> urls = new Vector<URL>();
			
			for(Resource res : project.getBuild().getResources())
				urls.add(new File(res.getDirectory()).toURI().toURL());
			
			for(Resource res : project.getBuild().getTestResources())
				urls.add(new File(res.getDirectory()).toURI().toURL());
			
			// Test-scope resolution on the Mojo means test dependencies are included here.
			for(Artifact artifact : project.getArtifacts()){
				urls.add(artifact.getFile().toURI().toURL());
			}
			
			for(URL url: urls)
				logger.info("Classpath entry: " + url);
			
			// Without an explicit parent, lookups go to the system class loader first.
			URLClassLoader classLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]));
			// A one-element array lets the anonymous Runnable record an exception in a variable
			// that must stay effectively final.
			final Exception[] failure = new Exception[1];
			
			Thread thread = new Thread(new Runnable(){

				@Override
				public void run() {
					try {
						HTTPServer server = new HTTPServer(port);
						server.start();
						System.out.println("Server listening on port: " + port);
						System.out.println("Press enter to stop...");
						// Blocks until a byte arrives on standard input; then the server is
						// stopped.
						System.in.read();
						server.stop();
					} catch (Exception e) {
						failure[0] = e;
					}
				}
				
			});
			// Must be set before start so code on the server thread sees the project class loader.
			thread.setContextClassLoader(classLoader);
			thread.start();
			// Keeps execute blocked for the server's whole lifetime, so the loader is closed only
			// after the server stops.
			thread.join();
			classLoader.close();
			if (failure[0] != null)
				throw failure[0];
		} catch (Exception e) {
			throw new MojoExecutionException("Server failed", e);
		}
	}

}
