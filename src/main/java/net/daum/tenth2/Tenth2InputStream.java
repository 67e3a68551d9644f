package net.daum.tenth2;

import java.io.IOException;
import java.io.InputStream;

import net.daum.tenth2.exceptions.DisconnectedException;
import net.daum.tenth2.exceptions.FileNotFoundException;
import net.daum.tenth2.exceptions.Tenth2Exception;
import net.daum.tenth2.internals.InternalUtil;
import net.daum.tenth2.internals.Tenth2Connection;
import net.daum.tenth2.internals.Tenth2Header;
import net.daum.tenth2.internals.Tenth2Response;
import net.daum.tenth2.util.Tenth2Util;

/**
 * TENTH2 서버에 저장된 파일을 읽기 위해 사용하는 스트림 클래스 
 */
public class Tenth2InputStream extends InputStream {
	/** 파일의 시작부터 끝까지 읽기 위해 len 파라메터에 지정하는 값 */
	public static final long INFINITE_LENGTH = 0;
	/** skipByRead() 를 하기 위해 사용하는 버퍼 사이즈 */
	private static final int SKIP_BYTE_BUFFER = 1024;
	
	/** 객체가 접근해야 하는 파일의 패스. 예: /pathDir1/pathDir2/thefile */ 
	private String mPath;
	/** 기본 커넥션 */
	private Tenth2Connection mTenth;
	/** Tenth2 서버로 부터 받은 응답 헤더 */
	private Tenth2Header mHeader;
	/** 파일의 크기 */
	private long mFileSize;
	/** 현재 읽고 있는 파일의 위치 */
	private long mCurFileOffset;
	/** 스트림이 닫혔는지 여부 */
	private boolean mClosed;

	/**
	 * path 에 저장된 파일을 열어서 데이터를 읽기위한 Tenth2InputStream 을 만듭니다.
	 * @param path 파일의 테스트 패스
	 * @throws FileNotFoundException path 에 해당하는 리소스가 없으면 발생합니다.
	 * @throws IOException 코넥션 맺는 도중에 에러가 발생하면 발생합니다.
	 */
	public Tenth2InputStream(String path) throws FileNotFoundException, IOException {
		// Offset 0 and length 0 (INFINITE_LENGTH) ask for the whole file from its start.
		open(path, 0, INFINITE_LENGTH);
	}

	/**
	 * path 에 저장된 파일에서 지정된 off 부터 len 만큼 읽기위한 Tenth2InputStream 을 만듭니다.
	 * @param path 파일의 테스트 패스
	 * @param off 파일의 읽기 시작 위치
	 * @param len 읽을 길이
	 * @throws FileNotFoundException path 에 해당하는 리소스가 없으면 발생합니다.
	 * @throws IOException 코넥션 맺는 도중에 에러가 발생하면 발생합니다.
	 */
	public Tenth2InputStream(String path, long off, long len) throws FileNotFoundException, IOException {
		open(path, off, len);
	}

	/**
	 * 파일의 총 사이즈를 반환합니다.
	 * @return 파일의 총 사이즈
	 */
	public long fileSize() {
		return mFileSize;
	}

	/**
	 * 아직 읽지 않은 파일의 사이즈를 반환합니다.
	 * @return 아직 읽지 않은 파일의 사이즈
	 */
	public long remains() {
		// This is 0 once the offset reaches mFileSize. The read paths move the offset only by
		// bytes actually returned, and adjustFileOffset keeps it within [0, mFileSize].
		return mFileSize - mCurFileOffset;
	}

	@Override
	public int available() throws IOException {
		// After close this returns 0 instead of throwing. The count comes from the connection, not
		// from remains().
		if (mClosed) {
			return 0;
		}
		return mTenth.available();
	}

	@Override
	public int read() throws IOException {
		// A closed stream throws first, as in readBytes. End of file is decided from the local
		// offset before the connection is touched. Reads past the end return -1 without any I/O.
		checkClosed();
		if (mCurFileOffset >= mFileSize) {
			return -1;
		}
		int readed = mTenth.read();
		// Here a negative result from the connection is reported as end of stream. readBytes
		// throws DisconnectedException in the same case.
		if(readed < 0) {
			return -1;
		}
		mCurFileOffset += 1;
		return readed;
	}

	/**
	 * 파일의 데이터를 읽습니다
	 * @param b 결과를 저장할 바이트 배열
	 * @param off b 에서의 시작 위치
	 * @param len 저장할 길이
	 * @return 읽은 데이터의 길이
	 * @throws IOException 읽기 도중에 에러가 발생하면 발생합니다.
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return readBytes(b, off, len);
	}

	/**
	 * 파일의 데이터를 읽습니다
	 * @param b 결과를 저장할 바이트 배열
	 * @return 읽은 데이터의 길이
	 * @throws IOException 읽기 도중에 에러가 발생하면 발생합니다.
	 */
	@Override
	public int read(byte[] b) throws IOException {
		return readBytes(b, 0, b.length);
	}

	@Override
	public void close() throws IOException {
		if (mClosed) {
			return;
		}
		mClosed = true;
		if (mTenth != null) {
			mTenth.close();
		}
		mTenth = null;
	}

	/**
	 * 파일 위치를 delta 만큼 옮기고, 실제로 옮겨진 거리를 반환합니다
	 * 파일의 끝보다 크면 끝으로 이동하고, 0보다 작으면 시작으로 이동합니다.
	 * @param delta delta 만큼 옮깁니다. (양수 혹은 음수)
	 * @return 실제로 옮겨진 거리
	 */
	private long adjustFileOffset(long delta) {
		// Clamps the offset to [0, mFileSize] and returns the distance actually moved. With size
		// 100 at offset 90, delta 30 gives offset 100 and returns 10. Delta -120 gives offset 0
		// and returns -90.
		long oldoffset = mCurFileOffset;
		mCurFileOffset += delta;
		if (mCurFileOffset < 0) {
			mCurFileOffset = 0;
		}
		if (mCurFileOffset > mFileSize) {
			mCurFileOffset = mFileSize;
		}
		return mCurFileOffset - oldoffset;
	}

	/**
	 * toSkip 만큼 아직 읽지 않은 파일의 데이터를 지웁니다. 즉, 파일 포인터를 순방향으로 이동합니다.
	 * 유효한 toSkip 을 넘겼더라도 실제로 skip 된 길이가 toSkip 보다 작을 수 있습니다.(예: 전체 파일 길이보다 클 경우 등)
	 * seek 와는 다르게 relative 하게 파일 포인터를 이동합니다.
	 * @param toSkip 파일 포인터를 이동할 길이
	 * @return 실제로 이동된 길이
	 */
	@Override
	public long skip(long toSkip) throws IOException {
		if (toSkip < 0) {
			throw new Tenth2Exception(mTenth.getInfo(), "n should be positive");
		}
		checkClosed();
		// A skip smaller than the stream buffer reads through the current response and discards
		// the bytes. Any larger skip issues a new GET from the new offset.
		if (Tenth2Config.isUseSocketBuffer() && toSkip < Tenth2Config.getStreamBufSize()) {
			return skipByRead(toSkip);
		} else {
			return skipBySeek(toSkip);
		}
	}

	protected long skipBySeek(long toSkip) throws IOException {
		long delta = adjustFileOffset(toSkip);
		// The new GET replaces the current response and runs from the offset to the end (len 0).
		// mFileSize keeps the value read in open.
		requestGet(mCurFileOffset, INFINITE_LENGTH);
		return delta;
	}

	/**
	 * toSkip 만큼 데이터를 읽어서 버리는 방식으로 파일 포인터를 순방향으로 이동합니다.
	 * 유효한 toSkip 을 넘겼더라도 실제로 skip 된 길이가 toSkip 보다 작을 수 있습니다.(예: 전체 파일 길이보다 클 경우 등)
	 * @param toSkip 파일 포인터를 이동할 길이
	 * @return 실제로 이동된 길이
	 */
	protected long skipByRead(long toSkip) throws IOException {
		long remain = toSkip;
		// The buffer is at most 1024 bytes and shrinks for small skips. For example, toSkip 300
		// allocates 300 bytes, and toSkip 0 allocates none and skips the loop.
		int size = (int)Math.min(SKIP_BYTE_BUFFER, remain);
		byte[] skipBuf = new byte[size];
		while (remain > 0) {
			long nr = read(skipBuf, 0, (int) Math.min(size, remain));
			// read returns -1 once the offset reaches mFileSize, so the result can be short. With
			// 50 bytes left, skip(300) returns 50.
			if (nr < 0) {
				break;
			}
			remain -= nr;
		}

		return toSkip - remain;
	}

	/**
	 * 읽어올 파일의 offset 을 n 으로 설정합니다. 
	 * @param n 이동할 파일 offset
	 * @return 실제로 이동된 offset
	 */
	public long seek(long n) throws IOException {
		if (n < 0) {
			throw new Tenth2Exception(mTenth.getInfo(), "n should be positive");
		}
		checkClosed();
		// A target past the end is clamped. With size 100, seek(150) returns 100.
		adjustFileOffset(n - mCurFileOffset);
		requestGet(mCurFileOffset, INFINITE_LENGTH);
		return mCurFileOffset;
	}

	/**
	 * path 에서 off 부터 len 만큼 읽기 위한 커넥션을 초기화 합니다.
	 * @param path 파일 패스
	 * @param off 파일의 시작 위치
	 * @param len 파일의 길이
	 */
	private void open(String path, long off, long len) throws FileNotFoundException, IOException {
		this.mPath = path;
		this.mTenth = new Tenth2Connection();
		// The offset is set before the request so that position and request agree. The file size
		// comes only from this first response's header.
		this.mCurFileOffset = off;
		try {
			requestGet(off, len);
		} catch (IOException e) {
			// No caller gets the stream, so its connection is closed here.
			InternalUtil.closeQuietly(mTenth);
			throw e;
		}
		this.mFileSize = mHeader.getFileSize();
	}

	private void requestGet(long off, long len) throws FileNotFoundException, IOException {
		mTenth.sendRequest(Tenth2Connection.SA_METHOD_GET, mPath, null, off, len);
		mHeader = mTenth.readHeader();
		// mHeader is replaced on every request. Only open takes the file size from it.
		Tenth2Response.resolveStatus(mTenth.getInfo(), mHeader.getStatus(), mHeader.getDesc(), mPath);
	}

	/**
	 * 파일의 데이터를 읽습니다 
	 * @param b 결과를 저장할 바이트 배열
	 * @param off b 에서의 시작 위치
	 * @param len 저장할 길이
	 * @return 읽은 데이터의 길이 
	 * @throws IOException 읽기 도중에 에러가 발생하면 발생합니다.
	 */
	private int readBytes(byte[] b, int off, int len) throws IOException {
		// A closed stream throws before the arguments are checked. A zero-length read returns 0
		// even at end of file.
		checkClosed();
		if (b == null) {
			throw new NullPointerException();
		} else if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return 0;
		}

		if (mCurFileOffset >= mFileSize) {
			return -1;
		}

		int rdlen = mTenth.read(b, off, len);
		if (Logger.isTEnabled()) {
			Logger.t("body read. len: %d, tot: %d", rdlen, mCurFileOffset + (rdlen > 0 ? rdlen : 0));
		}

		// A negative result before mFileSize is reached means the connection ended early. This is
		// raised as DisconnectedException, not returned as -1.
		if (rdlen < 0) {
			throw new DisconnectedException(mTenth.getInfo());
		}

		// The count may be smaller than len. The offset advances by exactly what was read.
		mCurFileOffset += rdlen;
		return rdlen;
	}
	
	/**
	 * Read bytes from stream into b, until b.length is fulfilled.
	 * @param b array of bytes to store read bytes
	 * @return number of bytes read
	 * @throws IOException
	 * @see Tenth2Util#readFully(Tenth2InputStream, byte[], int, int)
	 */
	public int readFully(byte[] b) throws IOException {
		return Tenth2Util.readFully(this, b, 0, b.length);
	}
	
	/**
	 * Read bytes from stream into b[off..off+len], until len is fulfilled.
	 * @param b array of bytes to store read bytes
	 * @param off start position of b
	 * @param len required length to read
	 * @return number of bytes read
	 * @throws IOException
	 * @see Tenth2Util#readFully(Tenth2InputStream, byte[], int, int)
	 */
	public int readFully(byte[] b, int off, int len) throws IOException {
		return Tenth2Util.readFully(this, b, off, len);
	}

	private void checkClosed() throws IOException {
		if (mClosed) {
			throw new IOException("stream closed");
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Releases the connection if the caller never closed the stream.
		close();
	}
}
