package app.system;

/**
 * Holds three timings of one request: DNS lookup, TCP connect and first byte. The unit is whatever
 * the caller stores.
 */
public class ResultEntity {

	/**
	 * dns耗时
	 */
	private long dnsTime;

	/**
	 * 建立tcp链接耗时
	 */
	private long connectTime;

	/**
	 * 首字节耗时
	 */
	private long firstByteTime;

	/**
	 * @return the connectTime
	 */
	public long getConnectTime() {
		return connectTime;
	}

	/**
	 * @return the dnsTime
	 */
	public long getDnsTime() {
		return dnsTime;
	}

	/**
	 * @return the firstByteTime
	 */
	public long getFirstByteTime() {
		return firstByteTime;
	}

	/**
	 * @param connectTime
	 *            the connectTime to set
	 */
	public void setConnectTime(long connectTime) {
		this.connectTime = connectTime;
	}

	/**
	 * @param dnsTime
	 *            the dnsTime to set
	 */
	public void setDnsTime(long dnsTime) {
		this.dnsTime = dnsTime;
	}

	/**
	 * @param firstByteTime
	 *            the firstByteTime to set
	 */
	public void setFirstByteTime(long firstByteTime) {
		this.firstByteTime = firstByteTime;
	}

	@Override
	public String toString() {
		return "ResultEntity [dnsTime=" + dnsTime + ", connectTime=" + connectTime + ", firstByteTime=" + firstByteTime
				+ "]";
	}

}
