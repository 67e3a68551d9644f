package net.daum.tenth2;

import java.io.IOException;
import java.io.OutputStream;

import net.daum.tenth2.exceptions.FileAlreadyExistsException;
import net.daum.tenth2.exceptions.FileNotFoundException;
import net.daum.tenth2.exceptions.Tenth2Exception;
import net.daum.tenth2.internals.InternalUtil;
import net.daum.tenth2.internals.Tenth2Connection;
import net.daum.tenth2.internals.Tenth2Header;
import net.daum.tenth2.internals.Tenth2Response;

/**
 * Tenth 서버에 데이터를 저장 (PUT) 위해 사용하는 스트림 클래스<br/>
 * totalLen 로 지정된 크기 만큼을 모두 쓰면 서버의 응답을 받습니다.<br/>
 * write() 호출이 리턴하더라도 ack 를 받는 것은 아닙니다.<br/>
 * @see Tenth2OutputStream.Option
 */
public class Tenth2OutputStream extends OutputStream {
	/**
	 * Only CREATE, CPLACE, PARTIAL and REPLACE accept rw and exp (see makeOptionString). The other
	 * options reject them.
	 */
	public enum Option {
		/** 서버에 파일이 존재하면 FileAlreadyExistsException 발생 */
		CREATE,
		/** 서버에 파일이 존재하면 덮어 쓰고, 없으면 새로 생성해서 저장 */
		REPLACE,
		CPLACE,
		APPEND,
		OVERWRITE,
		PARTIAL,
	}

	/**
	 * COLD sends the request as CPUT instead of PUT.
	 */
	public enum Zone {
		HOT,
		COLD,
	}
	/** 기본 커넥션 */
	private Tenth2Connection mTenth;
	/** 객체가 접근해야 하는 파일의 패스. 예: /pathDir1/pathDir2/thefile */ 
	private String mPath;
	/** create / append 옵션 */
	private Option mOption;
	/** 파일의 전체 사이즈 */
	private long mLen;
	/** 전체 사이즈 중에 보낸 데이터 사이즈 */
	private long mSent;
	/** 소켓을 닫았는지 여부 */
	private boolean mClosed;
	/** 전체를 다 보냈는지 여부 */
	private boolean mFinished;

	private Zone mZone;
	
   /**
     * TENTH 서버에 저장하기 위한 Tenth2OutputStream 을 생성합니다.
     * 생성하면서 서버와의 커넥션을 맺기 때문에 라이브러리의 설정이 잘못되어 있다면 예외가 발생합니다.
     * 기본적으로 파일이 존재하면 FileAlreadyExistsException 를 발생합니다.
     * @param path 파일 패스
     * @param totalLen 파일의 전체 사이즈
     * @throws FileAlreadyExistsException 이미 파일이 존재하면 발생합니다.
     * @throws FileNotFoundException 네임스페이스가 없는 스킴이면 발생합니다.
     * @throws IOException 서버와의 커넥션 연결에서 오류가 발생하면 발생합니다.
     */
	public Tenth2OutputStream(String path, long totalLen) throws FileAlreadyExistsException, FileNotFoundException, IOException {
		// The defaults are CREATE at offset 0, no RW, no expiry, HOT zone.
		open(path, Option.CREATE, 0, totalLen, false, null, Zone.HOT);
	}

    /**
     * TENTH 서버에 저장하기 위한 Tenth2OutputStream 을 생성합니다.
     * 생성하면서 서버와의 커넥션을 맺기 때문에 라이브러리의 설정이 잘못되어 있다면 예외가 발생합니다.
     * @param path 파일 패스
     * @param option Option 중 하나
     * @param totalLen 파일의 전체 사이즈
     * @throws FileAlreadyExistsException 이미 파일이 존재하는 상태에서 CREATE 옵션으로 쓰려고 하거나 CPLACE 옵션을 사용하면 발생합니다.
     * @throws FileNotFoundException 네임스페이스가 없는 스킴이면 발생합니다.
     * @throws IOException 서버와의 커넥션 연결에서 오류가 발생하면 발생합니다.
     */
	public Tenth2OutputStream(String path, Option option, long totalLen) throws FileAlreadyExistsException, FileNotFoundException, IOException {
		open(path, option, 0, totalLen, false, null, Zone.HOT);
	}

    /**
     * TENTH 서버에 저장하기 위한 Tenth2OutputStream 을 생성합니다.
     * 생성하면서 서버와의 커넥션을 맺기 때문에 라이브러리의 설정이 잘못되어 있다면 예외가 발생합니다.
     * @param path 파일 패스
     * @param option Option 중 하나
     * @param off 파일로 부터 오프셋. off 이후 부터 totalLen 만큼 저장
     * @param totalLen 파일의 전체 사이즈
     * @param rw RW 옵션을 설정(CREATE, CPLACE, PARTIAL, REPLACE 에서만)
     * @param exp 파일 만료 일(CREATE, CPLACE, PARTIAL, REPLACE 에서만).
     * @throws FileAlreadyExistsException 이미 파일이 존재하는 상태에서 CREATE 옵션으로 쓰려고 하거나 CPLACE 옵션을 사용하면 발생합니다.
     * @throws FileNotFoundException 네임스페이스가 없는 스킴이면 발생합니다.
     * @throws IOException 서버와의 커넥션 연결에서 오류가 발생하면 발생합니다.
     */
	public Tenth2OutputStream(String path, Option option, long off, long totalLen, boolean rw, ExpireDate exp) throws FileAlreadyExistsException, FileNotFoundException, IOException {
		open(path, option, off, totalLen, rw, exp, Zone.HOT);
	}
	
	/**
	 * TENTH2 COLD or HOT 서버에 데이터를 저장하기 위해 사용됩니다.<br/>
	 * @param path 파일 패스
	 * @param totalLen 전체 길이
	 * @param zone COLD or HOT
	 * @throws FileAlreadyExistsException 이미 파일이 존재하는 상태에서 CREATE 옵션으로 쓰려고 하거나 CPLACE 옵션을 사용하면 발생합니다.
	 * @throws FileNotFoundException 네임스페이스가 없는 스킴이면 발생합니다.
	 * @throws IOException 서버와의 커넥션 연결에서 오류가 발생하면 발생합니다.
	 */
	public Tenth2OutputStream(String path, long totalLen, Zone zone) throws FileAlreadyExistsException, FileNotFoundException, IOException {
		open(path, Option.CREATE, 0, totalLen, false, null, zone);
	}

    /**
     * TENTH2 COLD or HOT 서버에 데이터를 저장하기 위해 사용됩니다.<br/>
     * @param path 파일 패스
     * @param option Option 중 하나
     * @param off 파일로 부터 오프셋. off 이후 부터 totalLen 만큼 저장
     * @param totalLen 파일의 전체 사이즈
     * @param rw RW 옵션을 설정(CREATE, CPLACE, PARTIAL, REPLACE 에서만)
     * @param exp 파일 만료 일(CREATE, CPLACE, PARTIAL, REPLACE 에서만).
     * @param zone COLD or HOT 
     * @throws FileAlreadyExistsException 이미 파일이 존재하는 상태에서 CREATE 옵션으로 쓰려고 하거나 CPLACE 옵션을 사용하면 발생합니다.
     * @throws FileNotFoundException 네임스페이스가 없는 스킴이면 발생합니다.
     * @throws IOException 서버와의 커넥션 연결에서 오류가 발생하면 발생합니다.
     */
	public Tenth2OutputStream(String path, Option option, long off, long totalLen, boolean rw, ExpireDate exp, Zone zone) throws FileAlreadyExistsException, FileNotFoundException, IOException {
		open(path, option, off, totalLen, rw, exp, zone);
	}

	public Option getOption() {
		return mOption;
	}

	/**
	 * Generate Option string from the given arguments.<br/>
	 * @param path file path
	 * @param option option string
	 * @param rw generate rw option (valid for CREATE/CPLACE/PARTIAL/REPLACE)
	 * @param exp expire date (valid for CREATE/CPLACE/PARTIAL/REPLACE)
	 * @return final option string
	 * @throws Tenth2Exception invalid option
	 */
	public static String makeOptionString(String path, Option option, boolean rw, ExpireDate exp) throws Tenth2Exception {
		String opt = null;
		// The option string is built in the order option, EXP, RW, then the expiry date. For
		// example, REPLACE with rw and exp gives "REPLACEEXPRW" followed by exp.getOptionDate().
		if (option == Option.CREATE || option == Option.CPLACE || option == Option.PARTIAL || option == Option.REPLACE) {
			String rws = rw ? "RW" : "";
			String exps = exp != null ? "EXP" : "";
			String expdate = exp == null ? "" : exp.getOptionDate();
			opt = String.format("%s%s%s%s", option.toString(), exps, rws, expdate);
		} else if (!rw && exp == null) {
			opt = option.toString();
		} else {
			throw new Tenth2Exception(String.format("%s: rw or exp not available for %s", path, option.toString()));
		}
		return opt;
	}
	
	/**
	 * 지정된 Option 과 패스 등으로 TENTH 서버와 커넥션을 맺고
	 * PUT 을 위한 데이터부를 채워넣기 위한 원시 커넥션을 초기화 합니다.
	 * @param path path 파일의 테스트 패스
	 * @param option Option 중 하나
	 * @param off 오프셋
	 * @param totalLen 전체 길이
	 * @param rw 서버에 remote-write 를 지정하기 위한 값
	 * @param exp 파일의 만료 날짜. 지정하지 않으려면 null 로 사용 
	 * @param zone PUT request 로 보낼 경우 HOT, CPUT request 로 보낼 경우 COLD
	 * @throws FileAlreadyExistsException 이미 파일이 존재하는 상태에서 CREATE 옵션으로 쓰려고 하거나 CPLACE 옵션을 사용하면 발생합니다.
	 * @throws FileNotFoundException 네임스페이스가 없는 스킴이면 발생합니다.
	 * @throws IOException 서버와의 커넥션 연결에서 오류가 발생하면 발생합니다.
	 */
	private void open(String path, Option option, long off, long totalLen, boolean rw, ExpireDate exp, Zone zone) throws FileAlreadyExistsException, FileNotFoundException, IOException {
		this.mPath = path;
		this.mTenth = new Tenth2Connection();
		this.mOption = option;
		this.mLen = totalLen;
		this.mZone = zone;
		
		String opt = makeOptionString(path, option, rw, exp);
			
		String method = "PUT";
		if (mZone == Zone.COLD) {
			method = "CPUT";
		}
		// totalLen is sent before any body. writeBytes counts mSent against this same value to
		// decide when the body is complete.
		try {
			mTenth.sendRequest(method, path, opt, off, totalLen);

			// With zero length no write will ever reach the response step. The response is read
			// here, so a status error surfaces from the constructor.
			if ( mLen == 0 ) {
				mFinished = true;
				readResponse();
			}
		} catch (IOException e) {
			// No caller gets the stream, so its connection is closed here.
			InternalUtil.closeQuietly(mTenth);
			throw e;
		}
	}

	/**
	 * 한 바이트를 배열로 감싸서 씁니다.
	 */
	@Override
	public void write(int b) throws IOException {
		byte[] ar = new byte[1];
		// Only the low 8 bits of b are kept.
		ar[0] = (byte) b;
		writeBytes(ar, 0, 1);
	}

	@Override
	public void write(byte[] b) throws IOException {
		writeBytes(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		writeBytes(b, off, len);
	}
	
	/**
	 * 수신부에 데이터를 flush를 요청함
	 */
	@Override
	public void flush() throws IOException {
		if(mTenth != null) mTenth.flush();
	}

	/**
	 * 스트림을 닫습니다. 
	 */
	@Override
	public void close() throws IOException {
		if (mClosed) {
			return;
		}
		mClosed = true;
		// A flush error is swallowed so the connection still gets closed. Only the close error is
		// rethrown. Closing before mLen bytes are sent ends without reading a response.
		try {
		    flush();
		} catch (IOException e) {
		}
		IOException e = null;
		try {
			if (mTenth != null) {
				mTenth.close();
			}
		} catch (IOException ignored) {
			e = ignored;
		}
		if (e != null) {
			throw e;
		}
	}
	
	public boolean isFinished() {
		return mFinished;
	}
	
	private void checkClosed() throws IOException {
		if (mClosed) {
			throw new IOException("stream closed");
		}
	}

	/**
	 * 파일을 쓰는 부분 중에서 실제 write() 를 호출하는 부분
	 * 쓰기 도중 오류가 발생하면 전송을 끝낸 것으로 보고 응답을 받음
	 * 보낸 부분 길이가 지정된 파일 길이 이상이면 응답을 받음
	 * @param b byte 데이터를 담고 있는 byte 배열
	 * @param off b[] 에서의 쓰기 시작 위치
	 * @param len 보낼 데이터의 길이 
	 * @throws IOException
	 */
	private void writeBytes(byte[] b, int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		}

		// off + len < 0 catches int overflow, for example off 10 with len Integer.MAX_VALUE.
		if (off < 0 || off > b.length || len < 0 || (off + len > b.length) || (off + len < 0)) {
			throw new IndexOutOfBoundsException();
		}

		// An empty write returns before the closed and finished checks, so it is accepted even
		// after close or finish.
		if (len == 0) {
			return;
		}

		checkClosed();

		if (mFinished) {
			throw new Tenth2Exception(mTenth.getInfo(), "write already finished");
		}
		
		try {
			mTenth.write(b, off, len);
			mSent += len;
			// A write is not trimmed to mLen. With mLen 100, mSent 90 and a 20-byte write, all 20
			// bytes go out, mSent becomes 110 and the stream is finished.
			if (mSent >= mLen) {
				mFinished = true;
			}
			if (Logger.isTEnabled()) {
				Logger.t("body wrote. len: %d, tot: (%d/%d)", len, mSent, mLen);	
			}
			if (mFinished) {
				// Flushing before reading the response pushes the last bytes out first.
				mTenth.flush();
				if (Logger.isIEnabled()) {
					Logger.i("write fin. tot: (%d/%d)", mSent, mLen);	
				}
			}
		} catch (IOException e) {
			if (Logger.isEEnabled()) {
				Logger.e("write err: %s", e.getMessage());
			}
			// A write failure ends the transfer and the response is read instead. The IOException
			// itself is not rethrown, so what the caller sees comes from readResponse.
			mFinished = true;
		}

		if (mFinished) {
			if(Logger.isDEnabled()) Logger.d("begin to recv header");
			readResponse();
		}
	}
	
	/**
	 * 응답을 받고, 상태 값에 따라 예외를 발생합니다.
	 * @throws IOException
	 */
	private void readResponse() throws IOException {
		// The response is read at most once, either in open for length 0 or after the finishing
		// write. Later writes throw because mFinished is set.
		Tenth2Header header = mTenth.readHeader();
		int status = header.getStatus();
		Tenth2Response.resolveStatus(mTenth.getInfo(), status, header.getDesc(), mPath);
	}
	@Override
	protected void finalize() throws Throwable {
		// Releases the connection if the caller never closed the stream.
		close();
	}
}
