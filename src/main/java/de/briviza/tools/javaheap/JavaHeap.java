package de.briviza.tools.javaheap;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import de.bsvrz.dav.daf.main.ClientDavInterface;
import de.bsvrz.sys.funclib.application.StandardApplication;
import de.bsvrz.sys.funclib.application.StandardApplicationRunner;
import de.bsvrz.sys.funclib.commandLineArgs.ArgumentList;
import de.bsvrz.sys.funclib.debug.Debug;
import de.bsvrz.sys.funclib.operatingMessage.MessageGrade;
import de.bsvrz.sys.funclib.operatingMessage.MessageSender;
import de.bsvrz.sys.funclib.operatingMessage.MessageState;
import de.bsvrz.sys.funclib.operatingMessage.MessageType;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Polls all local JVMs visible to the attach API in a fixed interval, logs their heap usage to a
 * daily protocol file and, when a threshold is set, sends operating messages when committed heap
 * crosses it.
 */
public class JavaHeap implements StandardApplication {

	private Debug m_debug;
	private ClientDavInterface m_connection;
	private HashMap<String, RemoteJVM> m_remoteJVM = new HashMap<String, RemoteJVM>();

	private String m_pfadProtokollDatei = null;
	private String m_dateiProtokollDatei = null;
	private long m_intervallDauer = 30000;
	private long m_schwellwertInProzent = -1;
	private HashMap<String, Boolean> m_betriebsmeldungVersendet = new HashMap<String, Boolean>();

	/**
	 * Never returns: the loop runs for the lifetime of the application.
	 */
	private void initialize() {
		boolean pfad_existiert = false;
		if (m_pfadProtokollDatei != null) {
			File dir = new File(m_pfadProtokollDatei);
			if (dir.isDirectory() == false)
				pfad_existiert = dir.mkdirs();
			else
				pfad_existiert = true;
		}
		m_dateiProtokollDatei = "SpeicherUeberwachung";
		// Without a path, or when the directory cannot be created, the protocol file goes into the
		// working directory.
		if (pfad_existiert)
			m_dateiProtokollDatei = m_pfadProtokollDatei + "/" + "SpeicherUeberwachung";

		ProtokollWriter protokollWriter = new ProtokollWriter(m_dateiProtokollDatei);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

		for (;;) {
			List<VirtualMachineDescriptor> vds = VirtualMachine.list();

			Vector<String> vmIds = new Vector<String>();

			for (VirtualMachineDescriptor vd : vds) {
				vmIds.add(vd.id());
			}

			String strBuf = "List   ";
			for (int i = 0; i < vmIds.size(); i++) {
				strBuf = strBuf + " " + vmIds.elementAt(i);
			}
			
			// Copy of the keys, so entries can be removed from the map while this array is walked.
			String[] keys = m_remoteJVM.keySet().toArray(new String[0]);
			strBuf = "HashMap";
			for (int i = 0; i < keys.length; i++) {
				strBuf = strBuf + " " + keys[i];
			}

			// Prozesse, die nicht mehr laufen, aus der Liste entfernen
			for (int i = 0; i < keys.length; i++) {
				String key = keys[i];
				int index = 0;
				while (index < vmIds.size()) {
					if (key.equals(vmIds.elementAt(index)))
						break;
					else
						index++;
				}
				// The id is no longer listed, so that process has ended.
				if (index == vmIds.size()) {
					RemoteJVM rjvm = m_remoteJVM.get(key);
					m_remoteJVM.remove(key);
					if (rjvm.getConnector() != null) {
						try {
							rjvm.getConnector().close();
						} catch (IOException e) {
							// The process has ended, so the remote side of the close fails; the
							// connector's own resources are released anyway.
						}
					}
					m_debug.config("Prozess " + rjvm.getId() + " '" + rjvm.getVd().displayName().split(" ")[0] + "' entfernt");
				}
			}

			StringBuffer startInfo = new StringBuffer();

			for (VirtualMachineDescriptor vd : vds) {
				RemoteJVM remoteJVM = m_remoteJVM.get(vd.id());
				if (remoteJVM == null) {
					try {
						remoteJVM = new RemoteJVM(vd);
						m_debug.config("Prozess " + remoteJVM.getId() + " '" + vd.displayName().split(" ")[0] + "' hinzugefügt");
						m_remoteJVM.put(vd.id(), remoteJVM);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Only JVMs whose background JMX connection has completed are logged; others are
				// checked again next round.
				if (remoteJVM.isFertig()) {
					String protokollZeile = null;
					// Line layout: time;id;module;used;used bytes;committed;committed
					// bytes;max;max bytes, where the module is the first space-separated token of
					// the display name.
					try {
						protokollZeile = sdf.format(new Date()) + ";" + remoteJVM.getId() + ";" +
								vd.displayName().split(" ")[0] + ";" +
								speicherAusgabe(remoteJVM.getMemory().getHeapMemoryUsage().getUsed()) + ";" +
								remoteJVM.getMemory().getHeapMemoryUsage().getUsed() + ";" +
								speicherAusgabe(remoteJVM.getMemory().getHeapMemoryUsage().getCommitted()) + ";" +
								remoteJVM.getMemory().getHeapMemoryUsage().getCommitted() + ";" +
								speicherAusgabe(remoteJVM.getMemory().getHeapMemoryUsage().getMax()) + ";" +
								remoteJVM.getMemory().getHeapMemoryUsage().getMax();

						// A threshold of -1 (the default) disables the operating messages.
						if (getSchwellwertInProzent() > -1) {
							String remoteJVMId = remoteJVM.getId();
							String moduleName = vd.displayName().split(" ")[0];
							long committed = remoteJVM.getMemory().getHeapMemoryUsage().getCommitted();
							long max = remoteJVM.getMemory().getHeapMemoryUsage().getMax();
							// Committed heap relative to max, truncated; committed 768 MiB of max 1024
							// MiB gives 75.
							int prozent = (int) (100 * committed / max);
							System.err.println("prozent " + prozent + " vd.id() " + vd.id());
							if (prozent >= getSchwellwertInProzent()) {
								// The warning is sent once per process; the marker suppresses repeats
								// until the value drops below the threshold.
								if (m_betriebsmeldungVersendet.get(remoteJVMId) == null) {
									System.err.println("Betriebsmeldung versenden - Überschreitung");
									MessageSender.getInstance(). //
											sendMessage("Speicherüberwachung:" + moduleName, MessageType.APPLICATION_DOMAIN, " ", MessageGrade.WARNING,
													MessageState.NEW_MESSAGE, //
													"Speicherverbrauch commited größer als " + getSchwellwertInProzent() + " Prozent");
									m_betriebsmeldungVersendet.put(remoteJVMId, Boolean.TRUE);
								}
							} else if (m_betriebsmeldungVersendet.get(remoteJVMId) != null) {
								System.err.println("Betriebsmeldung versenden - Unterschreitung");
								MessageSender.getInstance(). //
										sendMessage("Speicherüberwachung:" + moduleName, MessageType.APPLICATION_DOMAIN, " ", MessageGrade.INFORMATION,
												MessageState.GOOD_MESSAGE, //
												"Speicherverbrauch commited kleiner als " + getSchwellwertInProzent() + " Prozent");
								// Storing null makes get() return null again, so the next crossing
								// sends a new warning.
								m_betriebsmeldungVersendet.put(remoteJVMId, null);
							}
						}
					} catch (Exception e) {
						// On failure the line keeps time, id and module, so the process still
						// shows up in the log.
						protokollZeile = sdf.format(new Date()) + ";" + remoteJVM.getId() + ";" +
								vd.displayName().split(" ")[0] + ";" + "Fehler beim Zugriff auf Prozessdaten" + ";";
						m_debug.error("Fehler beim Zugriff auf Prozessdaten", e);
					}
					protokollWriter.zeile_schreiben(protokollZeile);
					if (startInfo.length() > 0)
						startInfo.append(System.getProperty("line.separator"));
					startInfo.append(protokollZeile);

				}
			}
			// One flush per round, so each round's lines reach the file before the sleep.
			protokollWriter.flush();
			if (startInfo.length() > 0)
				m_debug.config(startInfo.toString());

			try {
				Thread.sleep(m_intervallDauer);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}

			Date date = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);

			// Tag festhalten
			int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

			// Bei Tageswechsel eine neue Protokolldatei beginnen
			if (protokollWriter.getDayOfMonth() != dayOfMonth) {
				protokollWriter.close();
				protokollWriter = new ProtokollWriter(m_dateiProtokollDatei);
			}
		}
	}

	public static void main(String[] args) {
		JavaHeap sa = new JavaHeap();
		StandardApplicationRunner.run(sa, args);
	}

	/**
	 * Formats a byte count with three truncated decimals; 1536 gives 1500/1000 = 1.5 kBytes.
	 * Bands: below 1024 Bytes, below 1 MiB kBytes, below 1 GiB MBytes, below 1 TiB GBytes; larger
	 * values give null.
	 */
	public String speicherAusgabe(long speicher) {
		String ausgabe = null;

		long bytes = 1024;
		long kilo = bytes * 1024;
		long mega = kilo * 1024;
		long giga = mega * 1024;

		long one_byte = 1;
		long one_kilo = one_byte * 1024;
		long one_mega = one_kilo * 1024;
		long one_giga = one_mega * 1024;

		if (speicher < bytes) {
			ausgabe = speicher + " Bytes";
		} else if (speicher < kilo) {
			long x = (long) ((double) speicher / one_kilo * 1000);
			ausgabe = x / 1000. + " kBytes";
		} else if (speicher < mega) {
			long x = (long) ((double) speicher / one_mega * 1000);
			ausgabe = x / 1000. + " MBytes";
		} else if (speicher < giga) {
			long x = (long) ((double) speicher / one_giga * 1000);
			ausgabe = x / 1000. + " GBytes";
		}

		return ausgabe;
	}

	/**
	 * {@inheritDoc}
	 */
	public void initialize(final ClientDavInterface connection) throws Exception {
		m_connection = connection;
		MessageSender messageSender = MessageSender.getInstance();
		messageSender.setApplicationLabel("JavaHeap");

		// Info an Datenverteiler
		m_connection.sendApplicationReadyMessage();

		initialize();
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseArguments(final ArgumentList argumentList) throws Exception {
		// Sets the logger, so this must run before initialize(connection).
		m_debug = Debug.getLogger();

		if (argumentList.hasArgument("-pfadProtokollDatei")) {
			m_pfadProtokollDatei = argumentList.fetchArgument("-pfadProtokollDatei=").asNonEmptyString();
			m_debug.config("Pfad zur Protokolldatei '" + m_pfadProtokollDatei + "'");
		}

		// Dauer in Sekunden
		m_intervallDauer = argumentList.fetchArgument("-intervallDauer=30").longValue() * 1000;

		// HeapMemoryUsage in Prozent
		m_schwellwertInProzent = argumentList.fetchArgument("-schwellwertInProzent=-1").intValue();
		if (m_schwellwertInProzent > -1)
			m_debug.config("Schwellwert in Prozent " + m_schwellwertInProzent);

		argumentList.fetchUnusedArguments();
	}

	/**
	 * @return the schwellwertInProzent
	 */
	public long getSchwellwertInProzent() {
		return m_schwellwertInProzent;
	}
}
