package de.briviza.tools.javaheap;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Second JVM for JavaHeapTest: holds about 200 MB until a line arrives on stdin, then releases it
 * and lets the heap shrink.
 */
public class SpeicherHalter {

	private static byte[][] s_speicher = new byte[200][];

	public static void main(String[] args) throws Exception {
		for (int i = 0; i < s_speicher.length; i++)
			s_speicher[i] = new byte[1024 * 1024];
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		s_speicher = null;
		for (;;) {
			System.gc();
			Thread.sleep(200);
		}
	}
}
