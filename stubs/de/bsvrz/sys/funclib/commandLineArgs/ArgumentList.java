// Stand-in for the Datenverteiler library, which no registry here serves.
package de.bsvrz.sys.funclib.commandLineArgs;

import java.util.ArrayList;
import java.util.List;

/**
 * Command line arguments of the form -name=value.
 */
public class ArgumentList {

	private final List<String> m_arguments = new ArrayList<String>();

	public ArgumentList(String[] args) {
		for (String arg : args)
			m_arguments.add(arg);
	}

	private static String name(String argument) {
		int index = argument.indexOf('=');
		return index < 0 ? argument : argument.substring(0, index);
	}

	private int index(String name) {
		for (int i = 0; i < m_arguments.size(); i++) {
			if (name(m_arguments.get(i)).equals(name))
				return i;
		}
		return -1;
	}

	public boolean hasArgument(String name) {
		return index(name) >= 0;
	}

	/**
	 * @param nameAndDefault "-name=default"; the value of -name on the command line, else the default
	 */
	public Argument fetchArgument(String nameAndDefault) {
		String name = name(nameAndDefault);
		int index = index(name);
		String argument = index < 0 ? nameAndDefault : m_arguments.remove(index);
		return new Argument(name, argument.substring(Math.min(argument.length(), name.length() + 1)));
	}

	/**
	 * @return the arguments not fetched so far; the list is empty afterwards
	 */
	public String[] fetchUnusedArguments() {
		String[] unused = m_arguments.toArray(new String[0]);
		m_arguments.clear();
		return unused;
	}

	public static class Argument {
		private final String m_name;
		private final String m_value;

		Argument(String name, String value) {
			m_name = name;
			m_value = value;
		}

		public String asNonEmptyString() {
			if (m_value.isEmpty())
				throw new IllegalArgumentException("Argument " + m_name + " darf nicht leer sein");
			return m_value;
		}

		public long longValue() {
			try {
				return Long.parseLong(m_value.trim());
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Argument " + m_name + " ist keine Zahl: '" + m_value + "'");
			}
		}

		public int intValue() {
			return Math.toIntExact(longValue());
		}
	}
}
