/*
 * Holds five string fields describing a connection (ip, domain, and connect, response and parsing
 * times), each starting as the literal text "null". The isEmpty* checks treat that text, not a
 * Java null, as the empty marker.
 */
package app.data;

public class ConnectionInfo {
	/**
	 * Sentinel meaning "not set yet". It is a string, so a field set to a real Java null is not
	 * considered empty.
	 */
	private final String nullDefault = "null";
	private String ip;
	private String domain;
	private String connectTime;
	private String responseTime;
	private String parsingTime;

	public ConnectionInfo() {
		this.ip = nullDefault;
		this.domain = nullDefault;
		this.connectTime = nullDefault;
		this.responseTime = nullDefault;
		this.parsingTime = nullDefault;
	}

	public String getConnect_time() {
		return connectTime;
	}

	public String getDomain() {
		return domain;
	}

	public String getIp() {
		return ip;
	}

	public String getParsing_time() {
		return parsingTime;
	}

	public String getResponse_time() {
		return responseTime;
	}

	/**
	 * Overwrites every field except domain with the given value. Domain keeps its earlier value,
	 * or "null" if it was never set.
	 */
	public void initError(String defaul) {
		this.ip = defaul;
		this.connectTime = defaul;
		this.responseTime = defaul;
		this.parsingTime = defaul;
	}

	/**
	 * Returns true only while the field still equals the sentinel text. For example, a new
	 * instance gives true, and after setConnect_time(null) it gives false. The four sibling checks
	 * follow the same rule.
	 */
	public boolean isEmptyConnect_Time() {
		if (connectTime == null)
			return false;
		return connectTime.equals(nullDefault);
	}

	public boolean isEmptyDomain() {
		if (domain == null)
			return false;
		return domain.equals(nullDefault);
	}

	public boolean isEmptyIp() {
		if (ip == null)
			return false;
		return ip.equals(nullDefault);
	}

	public boolean isEmptyParsing_Time() {
		if (parsingTime == null)
			return false;
		return parsingTime.equals(nullDefault);
	}

	public boolean isEmptyResponse_Time() {
		if (responseTime == null)
			return false;
		return responseTime.equals(nullDefault);
	}

	public void setConnect_time(String connect_time) {
		this.connectTime = connect_time;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setParsing_time(String parsing_time) {
		this.parsingTime = parsing_time;
	}

	public void setResponse_time(String response_time) {
		this.responseTime = response_time;
	}

}
