package net.daum.tenth2.internals;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 바이트 버퍼를 다루기 위해서 Iterator 클래스 구현.
 * 
 * 
 */
public class ByteBlockIterator implements Iterator<ByteBlock> {
	/**
	 * 바이트 버퍼 배열.
	 */
	private ArrayList<ByteBlock> mBufList;

	/**
	 * 현재 인덱스 위치.
	 */
	private int mIndex;

	/**
	 * 생성자.
	 * 
	 * @param buflist
	 *            바이트 버퍼 배열.
	 */
	public ByteBlockIterator(ArrayList<ByteBlock> buflist) {
		mBufList = buflist;
		mIndex = 0;
	}

	@Override
	public boolean hasNext() {
		// The size is read on every call, so blocks added after the iterator was made are still
		// visited.
		if (mIndex < mBufList.size())
			return true;
		return false;
	}

	@Override
	public ByteBlock next() {
		return mBufList.get(mIndex++);
	}

	@Override
	public void remove() {
		// Blocks can only be dropped all together, through BufferList.clear().
		throw new UnsupportedOperationException();
	}
}
