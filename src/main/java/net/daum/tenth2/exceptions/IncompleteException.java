package net.daum.tenth2.exceptions;

import net.daum.tenth2.internals.Tenth2ConnectionInfo;

/**
 * 요청이 완결되지 않았을 때 발생되는 Exception.
 * 
 */
public class IncompleteException extends Tenth2Exception {
	private static final long serialVersionUID = -4604955315138154421L;

	/**
	 * Constructor.
	 * 
	 * @param info
	 *            연결 정보.
	 */
	public IncompleteException(Tenth2ConnectionInfo info) {
		// Fixed message; the request details come from info.
		super(info, "incomplete");
	}
}
