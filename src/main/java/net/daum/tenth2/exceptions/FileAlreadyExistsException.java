package net.daum.tenth2.exceptions;

import net.daum.tenth2.internals.Tenth2ConnectionInfo;

/**
 * Put 요청 시 이미 파일이 존재할 때 발생되는 Exception. 이 경우는 회복하지 말아야 한다.
 * 
 */
public class FileAlreadyExistsException extends UnrecoverableException {
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -1460275529072492213L;

	/**
	 * Constructor.
	 * 
	 * @param info
	 *            연결 정보.
	 */
	public FileAlreadyExistsException(Tenth2ConnectionInfo info) {
		// Extends UnrecoverableException, which marks that this case must not be recovered.
		super(info, "file already exists");
	}
}
