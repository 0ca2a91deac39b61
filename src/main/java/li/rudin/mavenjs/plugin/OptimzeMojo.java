/*
 * Stages a project's web assets in mavenjsBuildDir, optimizes them with the RequireJS optimizer
 * and copies the result to webappOutput, all inside one execute call whose steps must run in
 * order. Dependencies are unpacked first, then the main and test compile outputs are copied over
 * them, so later copies replace files with the same relative path. Each optimizer run reads a JSON
 * config file that execute writes just before invoking the requirejs-maven-plugin goal on it. The
 * final copy runs last so that, with the default output paths, the optimized files inside
 * mavenjsBuildDir are carried to webappOutput too.
 */
package li.rudin.mavenjs.plugin;

import static org.twdata.maven.mojoexecutor.MojoExecutor.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import li.rudin.mavenjs.plugin.config.CSSRequireJSConfig;
import li.rudin.mavenjs.plugin.config.RequireJSConfig;
import li.rudin.mavenjs.plugin.util.DirCopyVisitor;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.BuildPluginManager;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;

@Mojo(requiresDependencyResolution = ResolutionScope.TEST, defaultPhase = LifecyclePhase.PREPARE_PACKAGE, name = "optimize")
public class OptimzeMojo extends AbstractMojo {
	
	/**
	 * Optimizer output file; the default lies under mavenjsBuildDir, so the final copy picks it
	 * up.
	 */
	@Parameter(defaultValue = "${project.build.directory}/mavenjs/js/main.js" )
	String jsOutput;
	
	@Parameter(defaultValue = "${project.build.directory}/mavenjs/css/style.css" )
	String cssOutput;
	
	@Parameter(defaultValue = "${project.build.directory}/mavenjs_optimize_js.js" )
	String jsConfigFile;
	
	@Parameter(defaultValue = "${project.build.directory}/mavenjs_optimize_css.js" )
	String cssConfigFile;
	
	/**
	 * Destination of the final copy of the whole staging directory.
	 */
	@Parameter(defaultValue = "${project.build.directory}/classes" )
	String webappOutput;
	
	/**
	 * Staging directory that every step reads or writes: the unpack target, the copy target, the
	 * optimizer baseUrl and the source of the final copy.
	 */
	@Parameter(defaultValue = "${project.build.directory}/mavenjs" )
	String mavenjsBuildDir;
	
	@Parameter(defaultValue = "${project}" )
	MavenProject project;
	
	@Parameter( defaultValue = "${session}" )
	MavenSession session;
	
	@Component
	BuildPluginManager pluginManager;
	
	/**
	 * Shared by the JS and CSS config writes; execute configures it before either write.
	 */
	private final ObjectMapper mapper = new ObjectMapper();

	
	public void execute() throws MojoExecutionException, MojoFailureException {
		Log logger = getLog();
		
		//Copy dependencies
		executeMojo(
				plugin(
		                groupId("org.apache.maven.plugins"),
		                artifactId("maven-dependency-plugin"),
		                version("2.8")
		            ),
		            goal("unpack-dependencies"),
		            configuration(
		            		element(name("outputDirectory"), mavenjsBuildDir),
		            		element(name("excludes"), "**\\/*.class")
		            ),
		            executionEnvironment(
		                project,session,pluginManager
		            )
		);
		
		try {
			//Copy compile output
			if(new File(project.getBuild().getOutputDirectory()).exists()){
				// Copies the tree with DirCopyVisitor, which skips META-INF subtrees and
				// overwrites existing files.
				Files.walkFileTree( Paths.get(project.getBuild().getOutputDirectory()), new DirCopyVisitor(Paths.get(mavenjsBuildDir), logger));
			}
			
			//Copy test compile output
			if(new File(project.getBuild().getTestOutputDirectory()).exists()){
				// Runs after the main output copy, so a test file with the same relative path
				// replaces the main one.
				Files.walkFileTree( Paths.get(project.getBuild().getTestOutputDirectory()), new DirCopyVisitor(Paths.get(mavenjsBuildDir), logger));
			}
			
			//Create RequireJS Optimizer Config
			mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
			
			// The optimizer starts at module main under mavenjsBuildDir/js, so a main.js must be
			// present after the copies above.
			RequireJSConfig jsOptimizerConfig = new RequireJSConfig();
			jsOptimizerConfig.setOut(jsOutput);
			jsOptimizerConfig.setBaseUrl(mavenjsBuildDir + "/js");
			jsOptimizerConfig.getInclude().add("main");
			// lib.js is used as the main config only when some earlier step put it in the staging
			// js directory.
			if(new File(mavenjsBuildDir + "/js/lib.js").exists()){
				jsOptimizerConfig.setMainConfigFile(mavenjsBuildDir + "/js/lib.js");
			}
			// Map entries with null values are left out of this JSON because of the mapper setting
			// above.
			mapper.writeValue(new File(jsConfigFile), jsOptimizerConfig);
			
			//Optimize JS
			
			executeMojo(
					plugin(
			                groupId("com.github.mcheely"),
			                artifactId("requirejs-maven-plugin"),
			                version("2.0.0")
			            ),
			            goal("optimize"),
			            configuration(
			            		element("configFile", jsConfigFile)
			            ),
			            executionEnvironment(
			                project,session,pluginManager
			            )
			);
			
			// Optimize CSS if needed
			if(new File(mavenjsBuildDir + "/css/style.css").exists()){
				// This branch runs only when the staging directory has css/style.css; that file is
				// the CSS input and cssOutput is the result.
				CSSRequireJSConfig cssOptimizerConfig = new CSSRequireJSConfig();
				cssOptimizerConfig.setOut(cssOutput);
				cssOptimizerConfig.setCssIn(mavenjsBuildDir + "/css/style.css");
				mapper.writeValue(new File(cssConfigFile), cssOptimizerConfig);
				
				//Optimize CSS
				
				executeMojo(
						plugin(
				                groupId("com.github.mcheely"),
				                artifactId("requirejs-maven-plugin"),
				                version("2.0.0")
				            ),
				            goal("optimize"),
				            configuration(
				            		element("configFile", cssConfigFile)
				            ),
				            executionEnvironment(
				                project,session,pluginManager
				            )
				);
			}
			
			//Copy javascript files
			Files.walkFileTree( Paths.get(mavenjsBuildDir), new DirCopyVisitor(Paths.get(webappOutput), logger));
			
		} catch (IOException e) {
			// Only IOException from the copies or the config writes reaches here.
			// MojoExecutionException from executeMojo passes through unchanged.
			logger.error(e);
			throw new MojoFailureException("optimize", e);
		}
		
	}

}
