/*
 * Carries push connection settings: host, port, subjects, client id, credentials, a keepalive flag
 * and interval, and an optional monitor subject and message. Both constructors leave the keepalive
 * interval, the monitor flag and the monitor fields unset. Getters then supply fallbacks: 120 for
 * the interval, the client id for the monitor message, and a fixed subject name.
 */
package app.push;

import android.text.TextUtils;

public class PushConfig {

	private String host;
	private int port;
	private String monitorMessage;
	private String monitorSubject;
	private String[] subjects;
	private String clientId;
	private String username;
	private String password;
	/**
	 * This flag is separate from keepAlive below, which holds the interval value.
	 */
	private boolean keepalived;
	private boolean monitor;
	private int keepAlive;



	public PushConfig(String host, int port, String subject, String clientId,
			String username, String password, boolean keepalived) {
		// Wraps the single subject in a one-element array so both constructors store subjects the
		// same way.
		this(host, port, new String[] { subject }, clientId, username,
				password, keepalived);
	}

	public PushConfig(String host, int port, String[] subjects, String clientId,
					  String username, String password, boolean keepalived) {
		this.host = host;
		this.port = port;
		this.subjects = subjects;
		this.clientId = clientId;
		this.username = username;
		this.password = password;
		this.keepalived = keepalived;
	}

	public String getClientId() {
		return clientId;
	}

	public String getHost() {
		return host;
	}

	public int getKeepAlive() {
		// Zero or negative values, including the unset default, become 120 and are written back.
		// So setKeepAlive(0) followed by getKeepAlive() returns 120.
		if (keepAlive <= 0) {
			keepAlive = 120;
		}
		return keepAlive;
	}

	public boolean isKeepalived() {
		return keepalived;
	}

	public boolean isMonitor() {
		return monitor;
	}

	public void setMonitorMessage(String monitorMessage) {
		this.monitorMessage = monitorMessage;
	}

	public byte[] getMonitorMessageBytes() {
		// A null or empty message is replaced by the client id and stored. getBytes then encodes
		// it with the platform default charset.
		if (TextUtils.isEmpty(monitorMessage)) {
			monitorMessage = clientId;
		}
		return monitorMessage.getBytes();
	}

	public void setMonitorSubject(String subject) {
		this.monitorSubject = subject;
	}

	/**
	 * 不会为空，未设置时返回 "monitor_subject"
	 */
	public String getMonitorSubject() {
		// Unlike the other fallbacks, this default is returned without being stored.
		if(TextUtils.isEmpty(monitorSubject))
			return "monitor_subject";
		return monitorSubject;
	}

	public String getPassword() {
		return password;
	}

	public int getPort() {
		return port;
	}

	public String[] getSubjects() {
		return subjects;
	}

	public String getUsername() {
		return username;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setKeepAlive(int keepAlive) {
		this.keepAlive = keepAlive;
	}

	public void setKeepalived(boolean keepalived) {
		this.keepalived = keepalived;
	}

	public void setMonitor(boolean monitor) {
		this.monitor = monitor;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Replaces the whole subjects array by reference, as the constructor does.
	 */
	public void setSubject(String[] subjects) {
		this.subjects = subjects;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
