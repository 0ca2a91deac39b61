package li.rudin.mavenjs.plugin.config;

/**
 * RequireJS optimizer build file for one style sheet. Property names are the optimizer's options.
 */
public class CSSRequireJSConfig {
	
	private String out;
	
	private String cssIn;

	public String getOut() {
		return out;
	}

	public void setOut(String out) {
		this.out = out;
	}

	public String getCssIn() {
		return cssIn;
	}

	public void setCssIn(String cssIn) {
		this.cssIn = cssIn;
	}

}
