package net.daum.tenth2;

import java.io.IOException;
import java.io.OutputStream;

import net.daum.tenth2.Tenth2OutputStream.Option;
import net.daum.tenth2.Tenth2OutputStream.Zone;
import net.daum.tenth2.exceptions.Tenth2Exception;
import net.daum.tenth2.internals.BufferList;
import net.daum.tenth2.internals.ByteBlock;
import net.daum.tenth2.util.Tenth2Util;

/**
 * this class is Tenth2OutputStream, which doesn't require to pass length of file.<br/> 
 * close() alone does not write the buffered data. before it is closed, you SHOULD call
 * {@link #finish()} because it flushes the cached data.<br/>
 */
public class Tenth2UnlenOutputStream extends OutputStream {

	/** 서버에 저장될 file path */
	private String mPath;
	/**
	 * These are passed to every chunk's request. They are cleared after the initial request for
	 * CREATE, REPLACE and CPLACE.
	 */
	private boolean mRw;
	private ExpireDate mExp;

	/** 아직 모른 데이터 길이를 쓰기 위한 버퍼 */
	private BufferList mUnknownLenBuf;
	/** 정확한 전체 사이즈를 알지 못하므로, 얼마나 보냈는지 표시 */
	private long mSent;

	/** 최종적으로 내부 버퍼 데이터를 flush 할 때에 사용할 옵션 */
	private Option mFlushOption;
	
	private Zone mZone;

	/** finish() 가 호출되었는지 여부 */
	private boolean mFinished;
	/** 스트림이 닫혔는지 여부 */
	private boolean mClosed;

	/**
	 * TENTH 서버에 저장하기 위한 Tenth2UnlenOutputStream 을 생성합니다.
	 * 생성하면서 서버와의 커넥션을 맺기 때문에 라이브러리의 설정이 잘못되어 있다면 예외가 발생합니다.
	 * 기본적으로 파일이 존재하면 FileAlreadyExistsException 를 발생합니다.
	 * @param path 파일 패스
	 * @throws FileAlreadyExistsException 이미 파일이 존재하면 발생합니다.
	 * @throws FileNotFoundException 네임스페이스가 없는 스킴이면 발생합니다.
	 * @throws IOException 서버와의 커넥션 연결에서 오류가 발생하면 발생합니다.
	 */
	public Tenth2UnlenOutputStream(String path) throws IOException {
		/** Default chunk size: 32MB */
		open(path, Option.CREATE, Tenth2Config.DEFAULT_UNKNOWN_LEN_CHUNK_SIZE, 0, false, null, Zone.HOT);
	}

	/**
	 * TENTH 서버에 저장하기 위한 Tenth2UnlenOutputStream 을 생성합니다.
	 * 생성하면서 서버와의 커넥션을 맺기 때문에 라이브러리의 설정이 잘못되어 있다면 예외가 발생합니다.
	 * @param path 파일 패스
	 * @param option Option 중 하나
	 * @throws FileAlreadyExistsException 이미 파일이 존재하는 상태에서 CREATE 옵션으로 쓰려고 하거나 CPLACE 옵션을 사용하면 발생합니다.
	 * @throws FileNotFoundException 네임스페이스가 없는 스킴이면 발생합니다.
	 * @throws IOException 서버와의 커넥션 연결에서 오류가 발생하면 발생합니다.
	 */
	public Tenth2UnlenOutputStream(String path, Option option) throws IOException {
		/** Default chunk size: 32MB */
		open(path, option, Tenth2Config.DEFAULT_UNKNOWN_LEN_CHUNK_SIZE, 0, false, null, Zone.HOT);
	}

    /**
     * TENTH 서버에 저장하기 위한 Tenth2UnlenOutputStream 을 생성합니다.
     * 생성하면서 서버와의 커넥션을 맺기 때문에 라이브러리의 설정이 잘못되어 있다면 예외가 발생합니다.
     * @param path 파일 패스
     * @param option Option 중 하나
     * @param rw RW 옵션을 설정(CREATE, CPLACE, REPLACE 에서만)
     * @param exp 파일 만료 일(CREATE, CPLACE, REPLACE 에서만).
     * @throws FileAlreadyExistsException 이미 파일이 존재하는 상태에서 CREATE 옵션으로 쓰려고 하거나 CPLACE 옵션을 사용하면 발생합니다.
     * @throws FileNotFoundException 네임스페이스가 없는 스킴이면 발생합니다.
     * @throws IOException 서버와의 커넥션 연결에서 오류가 발생하면 발생합니다.
     */
	public Tenth2UnlenOutputStream(String path, Option option, boolean rw, ExpireDate exp) throws IOException {
		/** Default chunk size: 32MB */
		open(path, option, Tenth2Config.DEFAULT_UNKNOWN_LEN_CHUNK_SIZE, 0, rw, exp, Zone.HOT);
	}

    /**
     * TENTH 서버에 저장하기 위한 Tenth2UnlenOutputStream 을 생성합니다.
     * 생성하면서 서버와의 커넥션을 맺기 때문에 라이브러리의 설정이 잘못되어 있다면 예외가 발생합니다.
     * @param path 파일 패스
     * @param option Option 중 하나
     * @param chunksize 쓰일 버퍼의 최대 사이즈 
     * @param off 파일로 부터 오프셋 (OVERWRITE 에서만 사용)
     * @param rw RW 옵션을 설정(CREATE, CPLACE, REPLACE 에서만)
     * @param exp 파일 만료 일(CREATE, CPLACE, REPLACE 에서만).
     * @throws FileAlreadyExistsException 이미 파일이 존재하는 상태에서 CREATE 옵션으로 쓰려고 하거나 CPLACE 옵션을 사용하면 발생합니다.
     * @throws FileNotFoundException 네임스페이스가 없는 스킴이면 발생합니다.
     * @throws IOException 서버와의 커넥션 연결에서 오류가 발생하면 발생합니다.
     */
	public Tenth2UnlenOutputStream(String path, Option option, int chunksize, long off, boolean rw, ExpireDate exp) throws IOException {
		open(path, option, chunksize, off, rw, exp, Zone.HOT);
	}

	
	/**
	 * TENTH COLD or HOT 서버에 데이터를 저장하기 위해 사용됩니다.<br/>
	 * @param path 파일 패스
	 * @param chunksize 쓰일 버퍼의 최대 사이즈
	 * @param zone COLD or HOT
	 * @throws FileAlreadyExistsException 이미 파일이 존재하는 상태에서 CREATE 옵션으로 쓰려고 하거나 CPLACE 옵션을 사용하면 발생합니다.
	 * @throws FileNotFoundException 네임스페이스가 없는 스킴이면 발생합니다.
	 * @throws IOException 서버와의 커넥션 연결에서 오류가 발생하면 발생합니다.
	 */
	public Tenth2UnlenOutputStream(String path, int chunksize, Zone zone) throws IOException {
		open(path, Option.CREATE, chunksize, 0, false, null, zone);
	}
	
    /**
     * TENTH 서버에 저장하기 위한 Tenth2UnlenOutputStream 을 생성합니다.
     * 생성하면서 서버와의 커넥션을 맺기 때문에 라이브러리의 설정이 잘못되어 있다면 예외가 발생합니다.
     * @param path 파일 패스
     * @param option Option 중 하나
     * @param chunksize 쓰일 버퍼의 최대 사이즈 
     * @param off 파일로 부터 오프셋 (OVERWRITE 에서만 사용)
     * @param rw RW 옵션을 설정(CREATE, CPLACE, REPLACE 에서만)
     * @param exp 파일 만료 일(CREATE, CPLACE, REPLACE 에서만).
     * @param zone COLD or HOT
     * @throws FileAlreadyExistsException 이미 파일이 존재하는 상태에서 CREATE 옵션으로 쓰려고 하거나 CPLACE 옵션을 사용하면 발생합니다.
     * @throws FileNotFoundException 네임스페이스가 없는 스킴이면 발생합니다.
     * @throws IOException 서버와의 커넥션 연결에서 오류가 발생하면 발생합니다.
     */
	public Tenth2UnlenOutputStream(String path, Option option, int chunksize, long off, boolean rw, ExpireDate exp, Zone zone) throws IOException {
		open(path, option, chunksize, off, rw, exp, zone);
	}

	private void open(String path, Option option, int chunksize, long off, boolean rw, ExpireDate exp, Zone zone) throws IOException {
		this.mPath = path;
		this.mRw = rw;
		this.mExp = exp;
		this.mZone = zone;

		// Data collects here up to chunksize bytes. Each send becomes a separate
		// Tenth2OutputStream request.
		this.mUnknownLenBuf = new BufferList(chunksize);
		String opt = Tenth2OutputStream.makeOptionString(path, option, rw, exp);
	
 		// These options first create the file with a zero-length request that carries rw and exp.
 		// Every chunk after that is an APPEND. APPEND cannot carry rw or exp (makeOptionString
 		// throws), which is why they are cleared.
 		if (option == Option.CREATE || option == Option.REPLACE || option == Option.CPLACE) {
			off = 0;
			String method = "PUT";
			if (mZone == Zone.COLD) {
				method = "CPUT";
			}
			Tenth2Util.request(method, mPath, opt, 0, 0);
			/** CREATE, REPLACE, CPLACE 옵션에 이미 rw, exp 옵션이 들어갔다 */
			mRw = false;
			mExp = null;
			mFlushOption = Option.APPEND;
		} else if (option == Option.APPEND) {
			// APPEND ignores off and counts from 0. OVERWRITE keeps off as the position of the
			// first chunk.
			off = 0;
			mFlushOption = Option.APPEND;
		} else if (option == Option.OVERWRITE) {
			mFlushOption = Option.OVERWRITE;
		} else {
			// PARTIAL and any other option are rejected here.
			throw new Tenth2Exception(String.format("%s: not supported option for Tenth2UnlenOutputStream: %s", path, option.toString()));
		}
		
		// mSent is the file offset of the next chunk. For OVERWRITE at off 1000 with 32MB chunks,
		// chunks start at 1000, then 33555432, and so on.
		this.mSent = off;
	}

	@Override
	public void write(int b) throws IOException {
        byte[] ar = new byte[1]; 
        ar[0] = (byte)b;
        writeBytes(ar, 0, 1, false);		
	}

	@Override
	public void write(byte[] b) throws IOException {
		writeBytes(b, 0, b.length, false);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		writeBytes(b, off, len, false);
	}
	
	@Override
	public void flush() throws IOException {
		// Sends whatever is buffered, even below chunksize. Each flush that has data makes its own
		// request.
		writeBytes(new byte[0], 0, 0, true);
	}
	
	public void finish() throws IOException {
		if (mFinished) {
			return;
		}
		// The flag is set before flushing, so a second call returns at once even if the first
		// flush threw.
		mFinished = true;
		flush();
		if (mFlushOption == Option.PARTIAL) {
			Tenth2Util.sendPartialFinish(mPath, mSent);
		}
	}

	@Override
	public void close() {
		if (mClosed) {
			return;
		}
		mClosed = true;
		// Buffered data is discarded, not sent. Call finish() first.
		mUnknownLenBuf.clear();
	}
	
	@Override
	protected void finalize() throws Throwable {
		close();
	}

	/**
	 * 버퍼에 write 한 후, 버퍼가 최대 사이즈 만큼 데이터가 적재되었거나 flush 요청이면
	 * 버퍼의 데이터를 서버로 전송하고 버퍼를 비웁니다.
	 */
	private void writeBytes(byte[] src, int srcoff, int srclen, boolean flush) throws IOException {
		// Data stays buffered until put signals a full buffer or a flush is requested.
		boolean buffull = mUnknownLenBuf.put(src, srcoff, srclen);
		if (!buffull && !flush) {
			if (Logger.isVEnabled()) {
				Logger.v("unknown len buffer is not full yet. (%d/%d)", mUnknownLenBuf.getCurLen(), mUnknownLenBuf.getMaxLen());
			}
			return;
		}
		int tosend = mUnknownLenBuf.getCurLen();
		// An empty buffer sends nothing, so no zero-length request is made.
		if (tosend == 0) {
			mUnknownLenBuf.clear();
			return;
		}

		// The chunk's declared length equals the buffered byte count. The last block therefore
		// completes that stream and its response is read.
		Tenth2OutputStream tos = new Tenth2OutputStream(mPath, mFlushOption, mSent, tosend, mRw, mExp, mZone);
		try {
			for(ByteBlock bb : mUnknownLenBuf) {
				tos.write(bb.buf, bb.off, bb.len);
			}
		} finally {
			// The chunk's connection is released even when a write or its reply fails.
			tos.close();
		}

		// mSent and the buffer change only after the whole chunk has been written and closed. If
		// any step throws, both keep their previous state.
		mSent += tosend;
		mUnknownLenBuf.clear();
	}
}
