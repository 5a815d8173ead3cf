package de.briviza.tools.javaheap;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.RuntimeMXBean;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * JMX connection to one local JVM, built on a background thread so the poll loop is not blocked.
 */
public class RemoteJVM {

	private static final String CONNECTOR_ADDRESS = "com.sun.management.jmxremote.localConnectorAddress";
	private VirtualMachineDescriptor m_vd;
	private String m_id;
	private JMXServiceURL m_target;
	private JMXConnector m_connector;
	private MBeanServerConnection m_remote;
	private RuntimeMXBean m_runtime;
	private MemoryMXBean m_memory;
	private volatile boolean m_fertig = false;

	public RemoteJVM(final VirtualMachineDescriptor vd) throws IOException, Exception {
		this.m_vd = vd;
		this.m_id = vd.id();
		// The constructor returns at once; getMemory() and getRuntime() stay null until isFertig()
		// is true.
		Agent agent = new Agent();
		Thread thread = new Thread(agent);
		thread.start();
	}

	private JMXServiceURL getURLForPid(String pid) throws Exception {
		// attach to the target JVM
		VirtualMachine vm = VirtualMachine.attach(pid);
		String connectorAddress;
		try {
			// get the connector address
			connectorAddress = vm.getAgentProperties().getProperty(CONNECTOR_ADDRESS);
			// if agent not started. start it.
			if (connectorAddress == null) {
				// Without a local connector address, the target's local management agent is started,
				// which starts JMX and returns the address.
				connectorAddress = vm.startLocalManagementAgent();
				// Checked only when assertions are enabled; otherwise a null address reaches
				// JMXServiceURL.
				assert connectorAddress != null;
			}
		} finally {
			// detach, also when reading the address failed
			vm.detach();
		}

		// return instance of the JMXServiceURL
		return new JMXServiceURL(connectorAddress);
	}

	public JMXConnector getConnector() {
		return m_connector;
	}

	public RuntimeMXBean getRuntime() {
		return m_runtime;
	}

	public MemoryMXBean getMemory() {
		return m_memory;
	}

	public VirtualMachineDescriptor getVd() {
		return m_vd;
	}

	public String getId() {
		return m_id;
	}

	class Agent implements Runnable {

		public void run() {

			try {

				// get the target and connect to it
				m_target = getURLForPid(m_id);
				m_connector = JMXConnectorFactory.connect(m_target);
				// get the connection
				m_remote = m_connector.getMBeanServerConnection();
				// get MXBeans
				m_runtime = ManagementFactory.newPlatformMXBeanProxy(m_remote, ManagementFactory.RUNTIME_MXBEAN_NAME, RuntimeMXBean.class);
				m_memory = ManagementFactory.newPlatformMXBeanProxy(m_remote, ManagementFactory.MEMORY_MXBEAN_NAME, MemoryMXBean.class);
				// Set last, so a true value means all proxies are set; on any failure it stays
				// false and this object is not retried while its id stays listed.
				m_fertig = true;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * @return the fertig
	 */
	public boolean isFertig() {
		return m_fertig;
	}

}
