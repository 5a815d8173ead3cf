// Stand-in for the Datenverteiler library, which no registry here serves.
// The Datenverteiler server is not rebuilt: the connection handed to the application is a plain
// stand-in that only reports on stdout that the application is ready.
package de.bsvrz.sys.funclib.application;

import de.bsvrz.sys.funclib.commandLineArgs.ArgumentList;

public class StandardApplicationRunner {

	/**
	 * Parses the command line, then initializes the application; on an error the process ends
	 * with exit status 1.
	 */
	public static void run(StandardApplication application, String[] args) {
		try {
			application.parseArguments(new ArgumentList(args));
			application.initialize(() -> System.out.println("Applikation hat Fertigmeldung an den Datenverteiler gesendet"));
		} catch (Exception e) {
			System.err.println("Fehler in der Applikation: " + e);
			e.printStackTrace();
			System.exit(1);
		}
	}
}
