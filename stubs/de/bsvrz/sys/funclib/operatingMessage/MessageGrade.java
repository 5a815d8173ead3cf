// Stand-in for the Datenverteiler library, which no registry here serves.
package de.bsvrz.sys.funclib.operatingMessage;

public enum MessageGrade {
	WARNING, INFORMATION
}
