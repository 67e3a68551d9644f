package net.daum.tenth2.exceptions;

import net.daum.tenth2.internals.Tenth2ConnectionInfo;

/**
 * Get 요청 실패 시 발생되는 Exception. 이 경우는 회복하면 안된다.
 * 
 */
public class FileNotFoundException extends UnrecoverableException {
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -3440631830761544464L;

	/**
	 * Constructor.
	 * 
	 * @param info
	 *            연결 정보.
	 */
	public FileNotFoundException(Tenth2ConnectionInfo info) {
		// Extends UnrecoverableException, which marks that this case must not be recovered.
		super(info, "file not found");
	}
}
