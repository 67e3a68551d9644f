package net.daum.tenth2.internals;

/**
 * 호스트 주소 판별.
 * 
 */
public class DNSResolver {
	/**
	 * 점으로 구분된 IPv4 주소인지 확인. 네 부분 모두 0 ~ 255 의 십진수여야 한다.
	 * 
	 * @param addr
	 *            확인할 주소.
	 * @return IPv4 주소이면 true, 호스트 이름이나 그 밖의 값이면 false.
	 */
	public static boolean isValidIPv4Address(String addr) {
		if (addr == null)
			return false;
		String[] parts = addr.split("\\.", -1);
		if (parts.length != 4)
			return false;
		for (String part : parts) {
			if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255)
				return false;
		}
		return true;
	}
}
