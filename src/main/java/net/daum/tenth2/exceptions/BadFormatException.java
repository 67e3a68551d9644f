package net.daum.tenth2.exceptions;

import net.daum.tenth2.internals.Tenth2ConnectionInfo;

/**
 * Bad format 요청일 때 발생되는 Exception.
 * 
 * 
 */
public class BadFormatException extends Tenth2Exception {
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -5674551576604777708L;

	/**
	 * Constructor.
	 * 
	 * @param info
	 *            연결 정보.
	 */
	public BadFormatException(Tenth2ConnectionInfo info) {
		// Fixed message; the request details come from info.
		super(info, "bad format request");
	}
}
