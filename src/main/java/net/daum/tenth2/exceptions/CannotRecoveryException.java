package net.daum.tenth2.exceptions;

import net.daum.tenth2.internals.Tenth2ConnectionInfo;

/**
 * 회복할 수 없을 때 발생되는 Exception.
 * 
 */
public class CannotRecoveryException extends UnrecoverableException {
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 7342035685342576877L;

	/**
	 * Constructor.
	 * 
	 * @param info
	 *            연결 정보.
	 * @param details
	 *            회복할 수 없을 때의 상황 정보.
	 */
	public CannotRecoveryException(Tenth2ConnectionInfo info, String details) {
		// A null details gives "cannot recover: null" through String.format.
		super(info, String.format("cannot recover: %s", details));
	}
}
