package net.daum.tenth2.internals;

import java.util.Map;
import java.util.StringTokenizer;

import net.daum.tenth2.exceptions.InvalidResponseException;
import net.daum.tenth2.exceptions.Tenth2Exception;

/**
 * 파일 서버의 응답 헤더.
 * 
 * 
 */
public class Tenth2Header {
	/**
	 * 응답 코드.
	 */
	private int mStatus;

	/**
	 * Content 길이.
	 */
	private long mBodyLen;

	/**
	 * 응답 정보.
	 */
	private String mDesc;

	/**
	 * 파일 크기.
	 */
	private long mFileSize = -1;

	/**
	 * 파일 서버 목록 변경에 대한 체크섬.
	 */
	private String mChecksum = null;

	/**
	 * 파일 서버 목록을 다시 갖기 위해 대기하는 시간 (ms).
	 */
	private long mInterval = -1;

	/**
	 * Constructor.
	 * 
	 * @param headerLine
	 *            응답 헤더 1번째 줄.
	 * @param headerLine2
	 *            응답 헤더 2번째 줄.
	 * @throws InvalidResponseException
	 *             응답 에러.
	 */
	public Tenth2Header(String headerLine, String headerLine2)
			throws InvalidResponseException {
		// The first line must hold exactly three space-separated tokens: status, body length and
		// desc, e.g. "200 1024 OK". A desc that contains spaces is rejected.
		StringTokenizer headerToken = new StringTokenizer(headerLine, " ");

		if (headerToken.countTokens() != 3)
			throw new InvalidResponseException(null);

		// Non-numeric fields throw NumberFormatException, not InvalidResponseException.
		mStatus = Integer.parseInt(headerToken.nextToken());
		mBodyLen = Long.parseLong(headerToken.nextToken());
		mDesc = headerToken.nextToken();

		if (headerLine2 != null) {
			Map<String, String> getresphash = Tenth2Response
					.parseDictResponse(headerLine2);
			String fsizes = getresphash.get("fsize");

			// The fsize key tells a GET reply apart. Without it the line must be a GET_HOSTS reply
			// with both checksum and interval.
			if (fsizes == null) {
				// get_hosts resp
				mChecksum = getresphash.get("checksum");
				if (mChecksum == null)
					throw new InvalidResponseException(null);
				String interval = getresphash.get("interval");
				if (interval == null)
					throw new InvalidResponseException(null);
				// The interval is given in seconds and stored in ms, e.g. "interval=30" becomes
				// 30000.
				mInterval = Long.parseLong(interval) * 1000;
			} else {
				// get resp
				mFileSize = Long.parseLong(fsizes);
			}
		}
	}

	/**
	 * 응답 코드 반환.
	 * 
	 * @return 응답 코드.
	 */
	public int getStatus() {
		return mStatus;
	}

	/**
	 * Content 길이 반환.
	 * 
	 * @return Content 길이.
	 */
	public long getBodyLen() {
		return mBodyLen;
	}

	/**
	 * 응답 정보 반환.
	 * 
	 * @return 응답 정보.
	 */
	public String getDesc() {
		return mDesc;
	}

	/**
	 * 파일 크기 반환. GET 요청시만 사용 가능.
	 * 
	 * @return 파일 크기
	 * @throws Tenth2Exception
	 *             사용 오류.
	 */
	public long getFileSize() throws Tenth2Exception {
		// -1 marks "not set", so a parsed fsize of -1 is also rejected here.
		if (mFileSize == -1) {
			throw new Tenth2Exception(
					"getFileSize method should be used for get request");
		}
		return mFileSize;
	}

	/**
	 * 파일 서버 목록 변경에 대한 체크섬 값을 반환. GET_HOSTS 요청시만 사용 가능.
	 * 
	 * @return 파일 서버 목록 변경에 대한 체크섬 값.
	 * @throws Tenth2Exception
	 *             사용 오류.
	 */
	public String getChecksum() throws Tenth2Exception {
		if (mChecksum == null) {
			throw new Tenth2Exception(
					"getChecksum method should be used for GET_HOSTS request");
		}
		return mChecksum;
	}

	/**
	 * 파일 서버 목록을 다시 갖기 위해 대기하는 시간. GET_HOSTS 요청시만 사용 가능.
	 * 
	 * @return 파일 서버 목록을 다시 갖기 위해 대기하는 시간.
	 * @throws Tenth2Exception
	 *             사용 오류.
	 */
	public long getInterval() throws Tenth2Exception {
		// -1 marks "not set". The value is only set from a GET_HOSTS reply.
		if (mInterval == -1) {
			throw new Tenth2Exception(
					"getInterval method should be used for GET_HOSTS request");
		}
		return mInterval;
	}
}
