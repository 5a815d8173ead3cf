/*
 * Checks that ProtokollWriter writes every entry into a single file, named from the given prefix,
 * today's date and a six-digit time, with CRLF line ends and hyphen or plus prefixes for deeper
 * entries.
 */
package de.briviza.tools.javaheap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProtokollWriterTest {

  @Test
  void schreibtZeilenMitCrLfInDateiMitZeitstempel(@TempDir Path ordner) throws Exception {
    String heute = new SimpleDateFormat("yyyyMMdd").format(new Date());
    ProtokollWriter writer = new ProtokollWriter(ordner + File.separator + "SpeicherUeberwachung");
    writer.zeile_schreiben("zeile");
    writer.zeile_schreiben("");
    writer.eintragen("eins", "zwei");
    writer.eintragen("", "");
    writer.eintragen_tiefe_2("drei");
    writer.eintragen_tiefe_2("");
    writer.eintragen_tiefe_3("vier");
    writer.eintragen_tiefe_3("");
    writer.close();

    File[] dateien = ordner.toFile().listFiles();
    assertEquals(1, dateien.length);
    String name = dateien[0].getName();
    assertTrue(name.matches("SpeicherUeberwachung_" + heute + "_\\d{6}\\.log"), name);
    // The empty zeile_schreiben call still writes a blank line, while the empty eintragen and
    // depth calls write nothing; eintragen writes its second text as "- zwei".
    assertEquals("zeile\r\n\r\neins\r\n- zwei\r\n- drei\r\n  + vier\r\n", Files.readString(dateien[0].toPath()));
  }
}
