/*
 * Tests JavaHeap's size formatting and its heap monitoring of a second JVM. The monitoring test
 * starts SpeicherHalter as a child JVM, runs JavaHeap on a daemon thread through
 * StandardApplicationRunner, and redirects stdout and stderr into one buffer. It then polls that
 * buffer and the log files in a temporary folder. A warning must appear exactly once, a good
 * message must follow once the child releases its memory, and a removal line must follow once the
 * child is destroyed.
 */
package de.briviza.tools.javaheap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.bsvrz.sys.funclib.application.StandardApplicationRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaHeapTest {

	@Test
	void speicherAusgabeNachBereichen() {
		JavaHeap javaHeap = new JavaHeap();
		assertEquals("1023 Bytes", javaHeap.speicherAusgabe(1023));
		assertEquals("1.0 kBytes", javaHeap.speicherAusgabe(1024));
		assertEquals("1.5 kBytes", javaHeap.speicherAusgabe(1536));
		assertEquals("3.5 MBytes", javaHeap.speicherAusgabe(3584L * 1024));
		assertEquals("2.0 GBytes", javaHeap.speicherAusgabe(2048L * 1024 * 1024));
		// At 1024 GBytes the expected result is null, so the formatted range ends within GBytes.
		assertNull(javaHeap.speicherAusgabe(1024L * 1024 * 1024 * 1024));
	}

	@Test
	void ueberwachtZweiteJvm(@TempDir Path ordner) throws Exception {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream ausgabe = new ByteArrayOutputStream();
		PrintStream erfasst = new PrintStream(ausgabe, true, StandardCharsets.UTF_8);
		System.setOut(erfasst);
		System.setErr(erfasst);
		String klassenpfad = new File(SpeicherHalter.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// The serial collector with low free ratios lets the child's committed heap shrink after
		// it drops its roughly 200 MB.
		Process halter = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xms4m", "-Xmx256m", "-XX:+UseSerialGC",
				"-XX:MinHeapFreeRatio=5", "-XX:MaxHeapFreeRatio=10", "-cp", klassenpfad, SpeicherHalter.class.getName()).start();
		String pid = String.valueOf(halter.pid());
		String meldung = " Speicherüberwachung:" + SpeicherHalter.class.getName() + " ";
		try {
			Thread thread = new Thread(() -> StandardApplicationRunner.run(new JavaHeap(),
					new String[] { "-pfadProtokollDatei=" + ordner, "-intervallDauer=1", "-schwellwertInProzent=50" }));
			thread.setDaemon(true);
			thread.start();

			// The interval is one second and the threshold 50 percent.
			warten(() -> anzahl(ausgabe, "WARNING NEW_MESSAGE" + meldung) == 1);
			int runden = zeilen(ordner, pid).size();
			// Waiting for two more log lines for this pid proves that further rounds ran while the
			// memory was still held.
			warten(() -> zeilen(ordner, pid).size() >= runden + 2);
			// The warning is not repeated while usage stays high.
			assertEquals(1, anzahl(ausgabe, "WARNING NEW_MESSAGE" + meldung));
			for (String zeile : zeilen(ordner, pid)) {
				String[] felder = zeile.split(";");
				// Each line has nine semicolon-separated fields; field 4 must not exceed field 6,
				// and field 6 must not exceed field 8.
				assertEquals(9, felder.length, zeile);
				long used = Long.parseLong(felder[4]);
				long committed = Long.parseLong(felder[6]);
				assertTrue(used <= committed && committed <= Long.parseLong(felder[8]), zeile);
			}

			// One line on the child's stdin makes SpeicherHalter drop its arrays and call
			// System.gc repeatedly.
			halter.getOutputStream().write('\n');
			halter.getOutputStream().flush();
			warten(() -> anzahl(ausgabe, "INFORMATION GOOD_MESSAGE" + meldung) == 1);

			halter.destroy();
			// While a JVM starts, the attach API may list it as 'Unknown', and that first name stays.
			Pattern entfernt = Pattern.compile("Prozess " + pid + " '[^']*' entfernt");
			warten(() -> entfernt.matcher(ausgabe.toString(StandardCharsets.UTF_8)).find());
			assertEquals(1, anzahl(ausgabe, "WARNING NEW_MESSAGE" + meldung));
		} finally {
			// Runs even when an assertion fails, so the child JVM never outlives the test and the
			// console streams are restored.
			halter.destroyForcibly();
			System.setOut(out);
			System.setErr(err);
		}
	}

	/**
	 * Checks the condition every 100 ms and fails after 60 seconds.
	 */
	private static void warten(Callable<Boolean> bedingung) throws Exception {
		long ende = System.currentTimeMillis() + 60000;
		while (!bedingung.call()) {
			if (System.currentTimeMillis() > ende)
				fail("Zeit abgelaufen");
			Thread.sleep(100);
		}
	}

	private static int anzahl(ByteArrayOutputStream ausgabe, String text) {
		// Pattern.quote treats dots in the class name literally; limit -1 keeps trailing empties,
		// so "aXbX" split on X gives three parts, count 2.
		return ausgabe.toString(StandardCharsets.UTF_8).split(Pattern.quote(text), -1).length - 1;
	}

	private static List<String> zeilen(Path ordner, String pid) throws Exception {
		List<String> zeilen = new ArrayList<String>();
		for (File datei : ordner.toFile().listFiles()) {
			for (String zeile : Files.readAllLines(datei.toPath())) {
				String[] felder = zeile.split(";");
				// Field 1 holds the pid; lines with fewer than two fields are skipped.
				if (felder.length > 1 && felder[1].equals(pid))
					zeilen.add(zeile);
			}
		}
		return zeilen;
	}
}
