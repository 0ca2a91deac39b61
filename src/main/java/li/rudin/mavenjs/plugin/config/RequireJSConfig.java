/*
 * Plain holder for the JS bundle's optimizer options. getInclude hands out the live list rather
 * than a copy, so callers add module names straight into it, and there is no setter to replace it.
 */
package li.rudin.mavenjs.plugin.config;

import java.util.ArrayList;
import java.util.List;

/**
 * RequireJS optimizer build file for the JS bundle. Property names are the optimizer's options.
 */
public class RequireJSConfig {
	
	private String out;
	
	private String baseUrl;
	
	private String mainConfigFile;
	
	private final List<String> include = new ArrayList<String>();

	public String getOut() {
		return out;
	}

	public void setOut(String out) {
		this.out = out;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getMainConfigFile() {
		return mainConfigFile;
	}

	public void setMainConfigFile(String mainConfigFile) {
		this.mainConfigFile = mainConfigFile;
	}

	public List<String> getInclude() {
		return include;
	}

}
