package net.daum.tenth2.internals;

/**
 * 버퍼 관리를 위한 클래스.
 * 
 */
public class ByteBlock {
	/**
	 * 전송할 데이터.
	 */
	public byte[] buf;

	/**
	 * 버퍼 시작 지점.
	 */
	public int off;

	/**
	 * 출력할 길이.
	 */
	public int len;

	/**
	 * Constructor.
	 * 
	 * @param b
	 *            바이트 버퍼.
	 * @param off
	 *            출력을 시작할 오프셋.
	 * @param len
	 *            출력할 길이.
	 */
	public ByteBlock(byte[] b, int off, int len) {
		// buf is stored as passed. BufferList checks off and len before it builds a block.
		this.buf = b;
		this.off = off;
		this.len = len;
	}
}
