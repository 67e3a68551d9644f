package net.daum.tenth2.exceptions;

import java.io.IOException;

import net.daum.tenth2.Logger;
import net.daum.tenth2.internals.InternalUtil;
import net.daum.tenth2.internals.Tenth2ConnectionInfo;

/**
 * Tenth2 클라이언트에서 발생되는 exception의 최상위 클래스.
 * 
 * 
 */
public class Tenth2Exception extends IOException {
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 539712048934082392L;

	/**
	 * 에러 메세지.
	 */
	private String msg;

	/**
	 * 연결 정보.
	 */
	private String info;

	/**
	 * Status 코드.
	 */
	private int status;

	/**
	 * Status 설명
	 */
	private String desc;

	/**
	 * Constructor.
	 * 
	 * @param msg
	 *            에러 메세지
	 */
	public Tenth2Exception(String msg) {
		// A null info becomes "", so getMessage() returns msg alone.
		this(null, msg);
	}

	/**
	 * Constructor.
	 * 
	 * @param info
	 *            연결 정보.
	 * @param e
	 *            에러 정보.
	 */
	public Tenth2Exception(Tenth2ConnectionInfo info, Exception e) {
		// Only the message of e is kept, not e as the cause. A null message becomes "".
		this(info, e.getMessage());
	}

	/**
	 * Constructor.
	 * 
	 * @param info
	 *            연결 정보.
	 * @param status
	 *            Status 코드.
	 * @param desc
	 *            Status 설명.
	 */
	public Tenth2Exception(Tenth2ConnectionInfo info, int status, String desc) {
		// msg names the status, so the text keeps it even without connection info.
		this.msg = String.format("sa error %d", status);
		this.info = InternalUtil.safeString(info);
		this.status = status;
		this.desc = desc;
		// Every constructor logs the exception when it is created, even if it is never thrown.
		Logger.logException(this);
	}

	/**
	 * Constructor.
	 * 
	 * @param info
	 *            연결 정보.
	 * @param msg
	 *            에러 메세지.
	 */
	public Tenth2Exception(Tenth2ConnectionInfo info, String msg) {
		this.info = InternalUtil.safeString(info);
		this.msg = InternalUtil.safeString(msg);
		Logger.logException(this);
	}

	@Override
	public String getMessage() {
		// Without connection info the status and desc are left out too.
		if (info == null || info.length() == 0) {
			return msg;
		}
		StringBuilder sb = new StringBuilder();
		// Example: msg "disconnected", info "?.?.?.? GET a NULL 0 0", status 500, desc "ERR" gives
		// "disconnected (?.?.?.? GET a NULL 0 0), SA: 500 ERR".
		sb.append(String.format("%s (%s)", msg, info));
		// Status 0 means no status, so the "SA:" part is left out.
		if (status != 0) {
			sb.append(String.format(", SA: %d", status));
			if (desc != null && desc.length() > 0) {
				sb.append(String.format(" %s", desc));
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		// Gives the message only, without the class name.
		return getMessage();
	}

	/**
	 * Status 코드 반환
	 * 
	 * @return Status 코드
	 */
	public int getStatusCode() {
		return status;
	}

	/**
	 * Status 코드 설정.
	 * 
	 * @param s
	 *            Status 코드.
	 */
	public void setStatusCode(int s) {
		// getMessage() builds its text on each call, so a status set later still shows up.
		status = s;
	}

	/**
	 * Status 설명 반환.
	 * 
	 * @return Status 설명.
	 */
	public String getStatusDesc() {
		return desc;
	}

	/**
	 * Status 설명 설정.
	 * 
	 * @param d
	 *            Status 설명.
	 */
	public void setStatusDesc(String d) {
		desc = d;
	}
}
