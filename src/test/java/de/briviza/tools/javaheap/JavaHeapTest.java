package de.briviza.tools.javaheap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class JavaHeapTest {

	@Test
	void speicherAusgabeNachBereichen() {
		JavaHeap javaHeap = new JavaHeap();
		assertEquals("1023 Bytes", javaHeap.speicherAusgabe(1023));
		assertEquals("1.0 kBytes", javaHeap.speicherAusgabe(1024));
		assertEquals("1.5 kBytes", javaHeap.speicherAusgabe(1536));
		assertEquals("3.5 MBytes", javaHeap.speicherAusgabe(3584L * 1024));
		assertEquals("2.0 GBytes", javaHeap.speicherAusgabe(2048L * 1024 * 1024));
		assertNull(javaHeap.speicherAusgabe(1024L * 1024 * 1024 * 1024));
	}
}
