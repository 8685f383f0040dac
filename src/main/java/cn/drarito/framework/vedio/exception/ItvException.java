/*
 * Turns a numeric error header and body into a six-digit display code and carries it with an
 * internal error code, a client IP, a server message and a play kind. Callers use createException,
 * which runs buildCode and passes the result to the two-int constructor. The other members are
 * plain accessors.
 */
package cn.drarito.framework.vedio.exception;

import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;

import cn.drarito.mobile.tv.utils.StringUtils;

public class ItvException extends Exception {

	private static final long serialVersionUID = 1L;

	public static class ErrorCode {
		public static final int Code1 = 1;
		public static final int Code2 = 2;
		public static final int Code3 = 3;
		public static final int Code4 = 4;
		public static final int CodeUnknown = 999999;
	};

	/**
	 * Internal code; the no-argument constructor leaves it at 651, the same value the manager
	 * passes when it reports errors.
	 */
	public int errorCode = 651;
	/**
	 * Stays CodeUnknown unless a constructor sets it, so an exception built without arguments
	 * carries no display code.
	 */
	public int displayCode = ErrorCode.CodeUnknown;

	public String serverErrorMessage = null;

	public String clientIp;

	/**
	 * Play kind, starting at the default kind value from PlayUrl.
	 */
	public int pk = PlayUrl.PlayKindType.DEFAULT.value;

	public ItvException() {
		super();
	}

	/**
	 * Builds the display code: the header digit followed by a five-digit body.
	 * A negative body is written as a leading 1 and its absolute value in four digits.
	 */
	private static int buildCode(int headerCode, String code) {
		// A header outside 0..9 gives CodeUnknown, whatever the body is.
		if (headerCode < 0 || headerCode > 9
				|| headerCode == ErrorCode.CodeUnknown) {
			return ErrorCode.CodeUnknown;
		}
		StringBuffer codeBuf = new StringBuffer();
		codeBuf.append(headerCode);
		int c = StringUtils.toInt(code, ErrorCode.CodeUnknown);
		// A body outside -9999..99999 cannot fit in five digits, so the code becomes the header
		// followed by a single 0: header 3 with body 123456 gives 30.
		if (c < -9999 || c > 99999) {
			codeBuf.append(0);
			return StringUtils.toInt(codeBuf.toString(), ErrorCode.CodeUnknown);
		}
		// Example: header 3 and body -12 give 3, then 1, then 00, then 12, which is 310012. Body
		// -9999 needs no padding and gives 319999.
		if (c < 0) {
			c = Math.abs(c);
			int size = String.valueOf(c).length();
			codeBuf.append(1);
			for (int i = 0; i < (4 - size); i++) {
				codeBuf.append(0);
			}
		} else {
			// Example: header 3 and body 404 get two zeros of padding, giving 300404. With header
			// 0 the parsed int drops the leading zero, so body 404 gives 404.
			int size = String.valueOf(c).length();
			for (int i = 0; i < (5 - size); i++) {
				codeBuf.append(0);
			}
		}
		codeBuf.append(c);
		return StringUtils.toInt(codeBuf.toString(), ErrorCode.CodeUnknown);
	}

	public static ItvException createException(int errorCode, int errorHeader,
			int errorBody) {
		int displayCode = buildCode(errorHeader, String.valueOf(errorBody));
		return new ItvException(errorCode, displayCode);
	}

	public String getClientIp() {
		return clientIp;
	}

	public int getDisplayCode() {
		return displayCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getPk() {
		return pk;
	}

	public String getServerErrorMessage() {
		return serverErrorMessage;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public void setPk(int pk) {
		this.pk = pk;
	}

	public void setServerErrorMessage(String serverErrorMessage) {
		this.serverErrorMessage = serverErrorMessage;
	}

	public ItvException(int errorCode, int displayCode) {
		this.errorCode = errorCode;
		this.displayCode = displayCode;
	}

}
