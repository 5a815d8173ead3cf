// Stand-in for the Datenverteiler library, which no registry here serves.
package de.bsvrz.sys.funclib.application;

import de.bsvrz.dav.daf.main.ClientDavInterface;
import de.bsvrz.sys.funclib.commandLineArgs.ArgumentList;

/**
 * An application started by {@link StandardApplicationRunner}.
 */
public interface StandardApplication {

	void parseArguments(ArgumentList argumentList) throws Exception;

	void initialize(ClientDavInterface connection) throws Exception;
}
