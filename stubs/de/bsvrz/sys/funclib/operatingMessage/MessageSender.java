// Stand-in for the Datenverteiler library, which no registry here serves.
// No Datenverteiler receives the operating messages here, so each is written as one line to stdout.
package de.bsvrz.sys.funclib.operatingMessage;

public class MessageSender {

	private static final MessageSender s_instance = new MessageSender();

	private String m_applicationLabel = "";

	public static MessageSender getInstance() {
		return s_instance;
	}

	public void setApplicationLabel(String applicationLabel) {
		m_applicationLabel = applicationLabel;
	}

	public void sendMessage(String id, MessageType type, String addOn, MessageGrade grade, MessageState state, String text) {
		System.out.println("Betriebsmeldung " + m_applicationLabel + " " + grade + " " + state + " " + id + " " + text);
	}
}
