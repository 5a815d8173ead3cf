package de.briviza.tools.javaheap;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Date;

/**
 * Writes one protocol file, named after its creation time; every line ends with CRLF and uses the
 * platform default charset.
 */
public class ProtokollWriter {
  protected String m_dateiname;

  protected OutputStreamWriter m_osw;

  private int m_hourOfDay;
  private int m_dayOfMonth;
  private int m_minute;

  public ProtokollWriter(String name) {

    Date date = new Date();
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    // Day of creation; JavaHeap compares it with the current day to start a new file.
    m_dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
    m_hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
    m_minute = cal.get(Calendar.MINUTE);

    // Pattern YYYYMMDD_HHMMSS; Calendar.MONTH is zero-based, hence the +1.
    String str = String.format("%04d%02d%02d_%02d%02d%02d",
        cal.get(Calendar.YEAR),
        cal.get(Calendar.MONTH) + 1,
        cal.get(Calendar.DAY_OF_MONTH),
        cal.get(Calendar.HOUR_OF_DAY),
        cal.get(Calendar.MINUTE),
        cal.get(Calendar.SECOND));

    m_dateiname = name + "_" + str + ".log";

    FileOutputStream fos = null;
    try {
      // A new stream truncates an existing file with the same name.
      fos = new FileOutputStream(m_dateiname);
    } catch (FileNotFoundException e1) {
      e1.printStackTrace();
    }
    m_osw = new OutputStreamWriter(fos);

  }

  public void close() {
    try {
      m_osw.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void flush() {
    try {
      m_osw.flush();
    } catch (IOException e1) {
      e1.printStackTrace();
    }
  }

  public void eintragen(String eintrag, String eintrag_tiefe_2) {

    try {

      // Empty strings write nothing, not even a line break; eintrag_tiefe_2 is indented with "- ".
      if (eintrag.length() > 0) {
        m_osw.write(eintrag);
        m_osw.write('\r');
        m_osw.write('\n');
      }

      if (eintrag_tiefe_2.length() > 0) {
        m_osw.write("- " + eintrag_tiefe_2);
        m_osw.write('\r');
        m_osw.write('\n');
      }

    } catch (IOException e) {
      e.printStackTrace();
    }

  }

  public void eintragen_tiefe_2(String s) {

    try {

      if (s.length() > 0) {
        m_osw.write("- " + s);
        m_osw.write('\r');
        m_osw.write('\n');
      }

    } catch (IOException e) {
      e.printStackTrace();
    }

  }

  public void eintragen_tiefe_3(String s) {

    try {

      if (s.length() > 0) {
        // Third level is indented further than eintragen_tiefe_2.
        m_osw.write("  + " + s);
        m_osw.write('\r');
        m_osw.write('\n');
      }

    } catch (IOException e) {
      e.printStackTrace();
    }

  }

  public void zeile_schreiben(String s) {

    try {

      // Writes the line even when empty, unlike the eintragen methods.
      m_osw.write(s);
      m_osw.write('\r');
      m_osw.write('\n');

    } catch (IOException e) {
      e.printStackTrace();
    }

  }

  /**
   * @return the hourOfDay
   */
  public int getHourOfDay() {
    return m_hourOfDay;
  }

  /**
   * @return the dayOfMonth
   */
  public int getDayOfMonth() {
    return m_dayOfMonth;
  }

  /**
   * @return the minute
   */
  public int getMinute() {
    return m_minute;
  }
}
