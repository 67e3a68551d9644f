package net.daum.tenth2.internals;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

import net.daum.tenth2.Logger;
import net.daum.tenth2.Tenth2Authentication;
import net.daum.tenth2.Tenth2Config;
import net.daum.tenth2.Tenth2Connector;
import net.daum.tenth2.exceptions.CannotRecoveryException;
import net.daum.tenth2.exceptions.DisconnectedException;
import net.daum.tenth2.exceptions.InvalidResponseException;
import net.daum.tenth2.exceptions.NotConnectedException;
import net.daum.tenth2.exceptions.Tenth2Exception;
import net.daum.tenth2.util.ByteLineInputStream;
import net.daum.tenth2.util.Tenth2Util;

/**
 * 10th2 서버와 연결을 갖기 위한 클래스.
 * 
 */
public class Tenth2Connection implements Closeable {
	/**
	 * Get 명령 메소드 코드
	 */
	public static final String SA_METHOD_GET = "GET";

	/**
	 * Get Hosts 명령 메소드 코드
	 */
	public static final String SA_METHOD_GET_HOSTS = "GET_HOSTS";

	/**
	 * 10th2 서버와 통신할 때는 항상 utf-8만 사용.
	 */
	public static final String SA_PROTOCOL_CHARSET = "UTF-8";

	/**
	 * 소켓 타임아웃 시간.
	 * 
	 * @see Tenth2Config
	 */
	private int mSocketTimeout = Tenth2Config.getSocketTimeout();

	/**
	 * 스트림 버퍼 사이즈.
	 * 
	 * @see Tenth2Config
	 */
	private int mStreamBufferSize = Tenth2Config.getStreamBufSize();

	/**
	 * 소켓 객체.
	 */
	private Socket mSocket;

	/**
	 * 입력 스트림.
	 */
	private InputStream mIStream;

	/**
	 * 출력 스트림.
	 */
	private OutputStream mOStream;

	/**
	 * 최근 응답 헤더.
	 */
	private Tenth2Header mHeader;

	/**
	 * Decides how many header lines readHeader reads for the last request.
	 */
	private enum ReqType {
		NONE, GET, GET_HOSTS;
	}

	/**
	 * 최근 요청 메소드.
	 */
	private ReqType mReqType;

	/**
	 * 연결 정보.
	 */
	private Tenth2ConnectionInfo info;

	/**
	 * 연결 객체 닫기 여부.
	 */
	private boolean mClosed = false;

	/**
	 * Block size passed to ByteLineInputStream when header lines are read.
	 */
	private static final int RD_BLOCK_SIZE = 2048;

	/**
	 * 서버 연결 생성.
	 * 
	 * @param neverRetry
	 *            재연결을 시도하지 않을 지 여부.
	 * @throws IOException
	 *             IO 예외.
	 */
	private void connect(boolean neverRetry) throws IOException {
		// A null socket means no connection was made. With neverRetry it is a plain failure;
		// otherwise the retries ran out and the failure is unrecoverable.
		mSocket = Tenth2Connector.makeConnect(neverRetry);
		if (mSocket == null) {
			if (neverRetry) {
				throw new Tenth2Exception(info, "connect fail");
			} else {
				throw new CannotRecoveryException(info,
						"max connect retrial excceed");
			}
		}
		// close() sets this flag, so it is cleared as soon as there is a socket: a failure below
		// must still let close() release it.
		mClosed = false;
		// Reads block for at most the configured time instead of waiting forever.
		mSocket.setSoTimeout(mSocketTimeout);

		// 소켓 버퍼 사용 여부에 따라 입/출력 스트림 생성.
		if (Tenth2Config.isUseSocketBuffer()) {
			mOStream = new BufferedOutputStream(mSocket.getOutputStream(),
					mStreamBufferSize);
			mIStream = new BufferedInputStream(mSocket.getInputStream(),
					mStreamBufferSize);
		} else {
			mOStream = mSocket.getOutputStream();
			mIStream = mSocket.getInputStream();
		}
	}

	/**
	 * 서버와의 연결 설정이 완료되었는지 확인.
	 * 
	 * @return 연결 설정 완료되었으면 true, 아니면 false
	 */
	public boolean isConnected() {
		return (mSocket != null);
	}

	/**
	 * 서버와의 연결 설정이 되었는지 다시 한번 확인.
	 * 
	 * @throws NotConnectedException
	 */
	private void checkConnected() throws NotConnectedException {
		if (!isConnected()) {
			throw new NotConnectedException(info);
		}
	}

	/**
	 * 연결 정보 반환.
	 * 
	 * @return 연결 정보.
	 */
	public Tenth2ConnectionInfo getInfo() {
		return info;
	}

	/**
	 * 파일 서버에 요청 전송.
	 * 
	 * @param method
	 *            요청 메소드.
	 * @param path
	 *            요청 파라미터.
	 * @param opt
	 *            요청 옵션.
	 * @param off
	 *            요청 파라미터.
	 * @param len
	 *            요청 파라미터.
	 * @throws IOException
	 *             IO 예외.
	 */
	public void sendRequest(String method, String path, String opt, long off,
			long len) throws IOException {
		// Every request gets a fresh connection. An open one is closed first, which also clears
		// mHeader so readHeader can run again.
		if (!isConnected())
			connect(false);
		else {
			close();
			connect(false);
		}
		// A missing option goes on the wire as the literal "NULL", keeping six fields.
		if (opt == null)
			opt = "NULL";
		String sign = Tenth2Authentication.sign(method, path);
		// Example: method GET, path "/x", no opt, off 0, len 0 gives "GET %2Fx NULL 0 0 <sign>\n".
		String req = String.format("%s %s %s %d %d %s\n", method,
				InternalUtil.urlEncode(path), InternalUtil.urlEncode(opt), off,
				len, sign);

		// 최근 요청 메소드 파일 서버에 따라 구분.
		if (SA_METHOD_GET.equals(method)) {
			// GET_HOSTS counts only when opt starts with "SA_". Otherwise the type is NONE and
			// readHeader reads one line.
			mReqType = ReqType.GET;
		} else if (SA_METHOD_GET_HOSTS.equals(method)
				&& opt.startsWith("SA_")) {
			mReqType = ReqType.GET_HOSTS;
		} else {
			mReqType = ReqType.NONE;
		}

		if (Logger.isIEnabled()) {
			Logger.i("REQ: %s", InternalUtil.urlDecode(req));
		}

		write(req.getBytes(SA_PROTOCOL_CHARSET), 0, req.length());
		// Flushes so a buffered stream sends the request before the reply is read.
		flush();
		// info is replaced only after the request is written, so failures before this point carry
		// the previous request's info. reqTime starts here as well.
		this.info = new Tenth2ConnectionInfo(mSocket.getRemoteSocketAddress(),
				method, path, opt, off, len);
		if (Logger.isVEnabled())
			Logger.v("req sent");
	}

	/**
	 * 응답 헤더 읽기.
	 * 
	 * @return 응답 헤더.
	 * @throws IOException
	 *             IO 예외.
	 */
	public Tenth2Header readHeader() throws IOException {
		checkConnected();
		// mHeader stays set until close(), and sendRequest always calls close(), so there is one
		// header per request.
		if (mHeader != null)
			throw new IllegalStateException("readHeader called twice");
		ByteLineInputStream lineInputStream = new ByteLineInputStream(mIStream, RD_BLOCK_SIZE);
		byte[] headbuf = lineInputStream.readByteLine();
		if (headbuf == null) {
			throw new DisconnectedException(info);
		}
		String rawHeaderLine = new String(headbuf, SA_PROTOCOL_CHARSET).trim();

		String headerLine2 = null;
		// Only a reply starting with "200" has a second line. For GET it is passed on as is.
		if (mReqType == ReqType.GET && rawHeaderLine.startsWith("200")) {
			headbuf = lineInputStream.readByteLine();

			if (headbuf == null)
				throw new DisconnectedException(info);
			else
				headerLine2 = new String(headbuf, SA_PROTOCOL_CHARSET).trim();

		} else if (mReqType == ReqType.GET_HOSTS
				&& rawHeaderLine.startsWith("200")) {
			headbuf = lineInputStream.readByteLine();
			if (headbuf == null)
				throw new DisconnectedException(info);
			else {
				try {
					String rawHeaderLine2 = new String(headbuf,
							SA_PROTOCOL_CHARSET).trim();
					// The GET_HOSTS second line is "<checksum> <interval>". It is rewritten as
					// "checksum=.. interval=.." so Tenth2Header can parse it as key=value pairs.
					StringTokenizer rawHeaderToken = new StringTokenizer(
							rawHeaderLine2, " ");

					String checksumValue = rawHeaderToken.nextToken();
					String intervalValue = rawHeaderToken.nextToken();
					headerLine2 = String.format("checksum=%s interval=%s",
							checksumValue, intervalValue);
				} catch (Exception e) {
					// Fewer than two tokens, or any other parse error, becomes an invalid-response
					// error.
					throw new InvalidResponseException(info,
							"failed to parse GET_HOSTS resp");
				}
			}
		}

		// Elapsed time is measured from when info was built, just after the request was sent.
		if (info != null)
			Logger.i("RES: %s ( %d ms)", rawHeaderLine, System
					.currentTimeMillis()
					- info.getRequestTime());
		else
			Logger.i("RES: %s", rawHeaderLine);

		mHeader = new Tenth2Header(rawHeaderLine, headerLine2);
		return mHeader;
	}

	/**
	 * Bulk 데이터 읽기. 한번에 다 읽어들인다.
	 * 
	 * @param header
	 *            응답 헤더.
	 * @return Bulk 데이터.
	 * @throws IOException
	 *             IO 예외.
	 */
	public byte[] readWholeBody(Tenth2Header header) throws IOException {
		checkConnected();
		if (mHeader == null)
			throw new IllegalStateException("readHeader first");
		long bodylen = header.getBodyLen();
		// Whole-body reads are limited to 1048576 bytes (1 MiB), which also keeps the int cast
		// below in range.
		if (bodylen > Tenth2Config.MAX_BULK_BODY_SIZE)
			throw new Tenth2Exception(info, "max bulk body size exceed");
		// A negative length fails here with NegativeArraySizeException.
		byte[] body = new byte[(int) bodylen];
		Tenth2Util.readFully(mIStream, body, 0, (int) bodylen);

		return body;
	}

	/**
	 * 입력 스트림의 가용한 바이트 크기를 구한다.
	 * 
	 * @return 가용한 바이트 크기.
	 * @throws IOException
	 *             IO 예외.
	 */
	public int available() throws IOException {
		checkConnected();
		try {
			return mIStream.available();
		} catch (IOException e) {
			throw new Tenth2Exception(info, e);
		}
	}

	/**
	 * 스트림 읽기.
	 * 
	 * @param b
	 *            바이트 버퍼.
	 * @param off
	 *            읽기 시작할 오프셋.
	 * @param len
	 *            읽을 길이
	 * @return 읽어들인 바이트 수
	 * @throws IOException
	 *             IO 예외.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		checkConnected();
		try {
			return mIStream.read(b, off, len);
		} catch (IOException e) {
			throw new Tenth2Exception(info, e);
		}
	}

	/**
	 * 스트림 읽기.
	 * 
	 * @return 읽어들인 바이트 값.
	 * @throws IOException
	 *             IO 예외.
	 */
	public int read() throws IOException {
		checkConnected();
		try {
			return mIStream.read();
		} catch (IOException e) {
			throw new Tenth2Exception(info, e);
		}
	}

	/**
	 * 입력 스트림 skip.
	 * 
	 * @param toSkip
	 *            skip할 바이트 수
	 * @return skip된 바이트 수
	 * @throws IOException
	 *             IO 예외.
	 */
	public long skip(long toSkip) throws IOException {
		checkConnected();
		try {
			return mIStream.skip(toSkip);
		} catch (IOException e) {
			throw new Tenth2Exception(info, e);
		}
	}

	/**
	 * 요청, 정보 쓰기.
	 * 
	 * @param b
	 *            바이트 버퍼.
	 * @param off
	 *            출력을 시작할 오프셋.
	 * @param len
	 *            출력할 길이.
	 * @throws IOException
	 *             IO 예외.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		checkConnected();
		try {
			mOStream.write(b, off, len);
		} catch (IOException e) {
			throw new Tenth2Exception(info, e);
		}
	}

	/**
	 * Output stream 플러시.
	 * 
	 * @throws IOException
	 *             IO 예외.
	 */
	public void flush() throws IOException {
		// There is no connection check, so close() can flush even when no stream was opened.
		try {
			if (mOStream != null)
				mOStream.flush();
		} catch (Exception e) {
			throw new Tenth2Exception(info, e);
		}
	}

	@Override
	public void close() throws IOException {
		// A second close() returns at once.
		if (mClosed)
			return;
		mClosed = true;
		// Clearing the header lets readHeader run for the next request.
		mHeader = null;
		try {
			// Flush errors are ignored so the streams and socket still get closed.
			flush();
		} catch (IOException ignored) {
		}
		IOException e = InternalUtil.closeQuietly(mIStream);
		mIStream = null;
		e = InternalUtil.closeQuietly(mOStream);
		mOStream = null;
		// Each closeQuietly result replaces e, so only a failure from closing the socket is
		// rethrown.
		e = InternalUtil.closeQuietly(mSocket);
		mSocket = null;
		if (e != null)
			throw e;
	}
}
