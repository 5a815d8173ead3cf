// Stand-in for the Datenverteiler library, which no registry here serves.
package de.bsvrz.sys.funclib.debug;

/**
 * Logger writing to stderr.
 */
public class Debug {

	private static final Debug s_logger = new Debug();

	public static Debug getLogger() {
		return s_logger;
	}

	public void config(String text) {
		System.err.println(text);
	}

	public void error(String text, Throwable throwable) {
		System.err.println("FEHLER: " + text);
		throwable.printStackTrace();
	}
}
