// Stand-in for the Datenverteiler library, which no registry here serves.
package de.bsvrz.dav.daf.main;

/**
 * Connection to the Datenverteiler.
 */
public interface ClientDavInterface {

	void sendApplicationReadyMessage();
}
