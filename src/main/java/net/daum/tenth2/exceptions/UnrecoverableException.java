package net.daum.tenth2.exceptions;

import net.daum.tenth2.internals.Tenth2ConnectionInfo;

/**
 * 회복 불가능한 업무를 처리할 때 발생되는 Exception.
 * 
 */
public class UnrecoverableException extends Tenth2Exception {
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -7637575729425095361L;

	/**
	 * Constructor.
	 * 
	 * @param info
	 *            연결 정보
	 * @param msg
	 *            에러 메세지.
	 */
	public UnrecoverableException(Tenth2ConnectionInfo info, String msg) {
		// Passes msg unchanged; the subclasses add their own text.
		super(info, msg);
	}
}
