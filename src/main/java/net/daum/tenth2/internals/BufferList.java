package net.daum.tenth2.internals;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 버퍼 일괄처리하기 위한 클래스.
 * 
 * 
 */
public class BufferList implements Iterable<ByteBlock> {
	/**
	 * 전송할 bytebuffer들 리스트
	 * 
	 */
	private ArrayList<ByteBlock> bufList;

	/**
	 * 최대 bytebuffer 크기.
	 */
	private final int maxSize;

	/**
	 * 현재 버퍼 크기.
	 */
	private int curSize;

	/**
	 * Constructor.
	 * 
	 */
	public BufferList(int maxSize) {
		// The list is created before maxSize is checked.
		bufList = new ArrayList<ByteBlock>();
		if (maxSize <= 0) {
			// maxSize must be at least 1.
			throw new IndexOutOfBoundsException();
		}
		this.maxSize = maxSize;
	}

	/**
	 * 바이트 버퍼 추가.
	 * 
	 * @param b
	 *            바이트 버퍼.
	 * @param off
	 *            출력을 시작할 오프셋.
	 * @param len
	 *            출력할 길이.
	 */
	public boolean put(byte[] b, int off, int len) {
		/**
		 * Null 포인터, 오프셋, 길이가 비정상적일 때 예외 처리.
		 */
		if (b == null)
			throw new NullPointerException();

		if ((off < 0) || (len < 0) || (off + len > b.length))
			throw new IndexOutOfBoundsException();

		// b is copied, so the caller may reuse its array after put returns. off and len index the
		// copy.
		bufList.add(new ByteBlock(b.clone(), off, len));
		curSize += len;
		// Returns true once the total reaches maxSize. Example: maxSize 4096, puts of 3000 then
		// 1096 return false, then true. curSize keeps growing until clear().
		if (maxSize <= curSize)
			return true;
		else
			return false;
	}

	/**
	 * 모든 버퍼 삭제.
	 */
	public void clear() {
		bufList.clear();
		curSize = 0;
	}

	/**
	 * 바이트 버퍼들을 반복해서 접근.
	 * 
	 * @return 바이트 버퍼 iterator.
	 */
	@Override
	public Iterator<ByteBlock> iterator() {
		// The iterator reads the live list, so clear() during iteration changes what it sees.
		return new ByteBlockIterator(bufList);
	}

	/**
	 * 현재 버퍼의 크기를 구한다.
	 * 
	 * @return 현재 버퍼의 크기
	 */
	public int getCurLen() {
		return curSize;
	}

	/**
	 * 버퍼의 최대 크기를 구한다.
	 * 
	 * @return 버퍼의 최대 크기.
	 */
	public int getMaxLen() {
		return maxSize;
	}
}
