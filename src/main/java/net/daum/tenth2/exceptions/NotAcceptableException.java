package net.daum.tenth2.exceptions;

import net.daum.tenth2.internals.Tenth2ConnectionInfo;

/**
 * 해당 파일 서버가 사용 불가능한 상태일 때 발생하는 Exception.
 * 
 */
public class NotAcceptableException extends Tenth2Exception {
	/**
	 * Constructor.
	 * 
	 * @param info
	 *            연결 정보.
	 */
	public NotAcceptableException(Tenth2ConnectionInfo info) {
		// Fixed message; which server refused is shown through info.
		super(info, "not acceptable");
	}
}
