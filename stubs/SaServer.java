/*
 * Stand-in for the storage server (SA), written from the client library's own calls; it is not
 * the real server. It keeps files, links and directories in memory and answers only the requests
 * that the library sends, as ../shared/sa-protocol.md describes them.
 *
 * Run with the JDK alone:
 *   java stubs/SaServer.java [--port 3124] [--hosts "127.0.0.1"] service:readkey:writekey ...
 * It listens on the loopback address only.
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SaServer {
	static final List<String> WRITE_METHODS = Arrays.asList("PUT", "CPUT", "DEL", "HARDLINK", "SYMLINK",
			"SET_BLOCK", "CLR_BLOCK", "MKDIR", "RMDIR", "COPY", "MOVE", "SET_EXPIRE", "CLR_EXPIRE");
	static final List<String> READ_METHODS = Arrays.asList("GET", "STAT", "LSTAT", "LIST", "LIST+", "DIRSTAT",
			"GET_HOSTS");
	static final List<String> BLOCK_REASONS = Arrays.asList("MUSIC", "VIRUS", "ADMIN", "ETC", "FREE");
	static final long STATE_RW = 0x4, STATE_COLD = 0x1000;
	static final int HOST_LIST_INTERVAL = 60; // seconds
	static final Pattern FLAGS = Pattern.compile("(?:EXP)?(RW)?(_[0-9]{14})?");

	/** The content of a stored file; its names (hard links) share one Blob. */
	static class Blob {
		byte[] data = new byte[0];
		long state;
		String edate = "0";
		long cdate = now(), mdate = cdate;
		int nlink = 1;

		void write(long off, byte[] b) {
			if (off + b.length > data.length)
				data = Arrays.copyOf(data, (int) (off + b.length));
			System.arraycopy(b, 0, data, (int) off, b.length);
			mdate = now();
		}
	}

	/** A name in the tree: 'F' file, 'S' symbolic link, 'D' directory made by MKDIR. */
	static class Node {
		final char type;
		Blob blob;
		String target;
		final long cdate = now();

		Node(char type) {
			this.type = type;
		}
	}

	/** What a reply carries beside its status: a second header line, and a body. */
	static class Answer {
		String line2;
		byte[] body = new byte[0];
	}

	static class Reply extends Exception {
		final int status;

		Reply(int status) {
			this.status = status;
		}
	}

	static final Map<String, String[]> keys = new HashMap<>();
	static final TreeMap<String, Node> nodes = new TreeMap<>();
	static String hostList = "127.0.0.1";

	public static void main(String[] args) throws IOException {
		int port = 3124;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port"))
				port = Integer.parseInt(args[++i]);
			else if (args[i].equals("--hosts"))
				hostList = args[++i].trim();
			else {
				String[] k = args[i].split(":", 3);
				if (k.length != 3)
					throw new IllegalArgumentException("expected service:readkey:writekey, got " + args[i]);
				keys.put(k[0], new String[] { k[1], k[2] });
			}
		}
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("SA stand-in listening on " + server.getLocalSocketAddress());
		while (true) {
			Socket sock = server.accept();
			new Thread(() -> serve(sock)).start();
		}
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static void serve(Socket sock) {
		try (Socket s = sock) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			String[] req = readLine(in).trim().split(" ");
			Answer answer = new Answer();
			int status;
			try {
				if (req.length != 6)
					throw new Reply(400);
				status = handle(req[0], decode(req[1]), req[2].equals("NULL") ? null : decode(req[2]),
						Long.parseLong(req[3]), Long.parseLong(req[4]), req[5], in, answer);
			} catch (NumberFormatException e) {
				status = 400;
			} catch (Reply r) {
				status = r.status;
			}
			String head = status + " " + answer.body.length + " " + describe(status) + "\n";
			if (answer.line2 != null)
				head += answer.line2 + "\n";
			out.write(head.getBytes(StandardCharsets.UTF_8));
			out.write(answer.body);
			out.flush();
		} catch (IOException e) {
			// the client went away
		}
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1 && c != '\n';)
			line.write(c);
		return line.toString(StandardCharsets.UTF_8);
	}

	static String describe(int status) {
		switch (status) {
		case 200: return "OK";
		case 304: return "Not_Modified";
		case 400: return "Bad_Format";
		case 404: return "Not_Found";
		case 406: return "Not_Acceptable";
		case 407: return "Authentication_Failed";
		case 409: return "Already_Exists";
		case 416: return "Out_Of_Range";
		case 418: return "Incomplete";
		default: return "Error";
		}
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static String md5hex(byte[] b) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b))
				hex.append(String.format("%02x", x));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Answers one request: returns the status, and fills the answer's second header line and body
	 * where the request has them.
	 */
	static int handle(String method, String path, String opt, long off, long len, String sign, DataInputStream in,
			Answer answer) throws IOException, Reply {
		boolean write = WRITE_METHODS.contains(method);
		if (!write && !READ_METHODS.contains(method))
			throw new Reply(400);
		// a PUT body is read whole before the reply, whatever the reply will be
		byte[] body = new byte[0];
		if (method.endsWith("PUT") && len > 0 && !"FINISH".equals(opt)) {
			body = new byte[(int) len];
			in.readFully(body);
		}
		String[] key = path.startsWith("/") ? keys.get(path.split("/", 3)[1]) : null;
		if (key == null)
			throw new Reply(404);
		if (!md5hex(((write ? key[1] : key[0]) + path).getBytes(StandardCharsets.UTF_8)).equals(sign))
			throw new Reply(407);
		if (method.equals("GET_HOSTS")) {
			String checksum = md5hex(hostList.getBytes(StandardCharsets.UTF_8));
			if (("SA_" + checksum).equals(opt))
				return 304;
			answer.line2 = checksum + " " + HOST_LIST_INTERVAL;
			answer.body = hostList.getBytes(StandardCharsets.UTF_8);
			return 200;
		}
		synchronized (nodes) {
			switch (method) {
			case "PUT":
			case "CPUT":
				put(path, opt, off, len, body, method.equals("CPUT"));
				return 200;
			case "GET":
				return get(path, off, len, answer);
			case "STAT":
			case "LSTAT":
				answer.body = stat(path, method.equals("STAT")).getBytes(StandardCharsets.UTF_8);
				return 200;
			case "LIST":
			case "LIST+":
				answer.body = list(path, opt, off, len, method.equals("LIST+")).getBytes(StandardCharsets.UTF_8);
				return 200;
			case "DIRSTAT":
				answer.body = dirstat(path).getBytes(StandardCharsets.UTF_8);
				return 200;
			default:
				change(method, path, opt);
				return 200;
			}
		}
	}

	/** The file that path names, following symbolic links; null if there is none. */
	static Blob file(String path) {
		Node n = nodes.get(path);
		for (int hops = 0; n != null && n.type == 'S' && hops < 16; hops++)
			n = nodes.get(n.target);
		return n != null && n.type == 'F' ? n.blob : null;
	}

	static Blob existing(String path) throws Reply {
		Blob b = file(path);
		if (b == null)
			throw new Reply(404);
		return b;
	}

	static boolean exists(String path) {
		return nodes.containsKey(path) || isDir(path);
	}

	static boolean isDir(String path) {
		Node n = nodes.get(path);
		if (n != null)
			return n.type == 'D';
		String below = nodes.ceilingKey(path + "/");
		return below != null && below.startsWith(path + "/");
	}

	static Node newFile(String path, Blob blob) {
		Node n = new Node('F');
		n.blob = blob;
		nodes.put(path, n);
		return n;
	}

	/** Sets the flags as they follow a base option: EXP, then RW, then _yyyyMMddHHmmss. */
	static void applyFlags(Blob b, String flags) throws Reply {
		Matcher m = FLAGS.matcher(flags);
		if (!m.matches())
			throw new Reply(400);
		if (m.group(1) != null)
			b.state |= STATE_RW;
		if (m.group(2) != null)
			b.edate = m.group(2).substring(1);
	}

	static void put(String path, String opt, long off, long len, byte[] body, boolean cold) throws Reply {
		Matcher m = Pattern.compile("(CREATE|REPLACE|CPLACE|APPEND|OVERWRITE|PARTIAL|FINISH)(.*)")
				.matcher(opt == null ? "" : opt);
		if (!m.matches() || !FLAGS.matcher(m.group(2)).matches())
			throw new Reply(400);
		String base = m.group(1);
		Blob b;
		switch (base) {
		case "CREATE":
		case "PARTIAL":
			if (base.equals("PARTIAL") && len > 0) {
				existing(path).write(off, body);
				return;
			}
			if (exists(path))
				throw new Reply(409);
			b = newFile(path, new Blob()).blob;
			b.write(0, body);
			break;
		case "REPLACE":
		case "CPLACE":
			if (isDir(path))
				throw new Reply(409);
			b = file(path);
			if (b == null)
				b = newFile(path, new Blob()).blob;
			b.data = new byte[0];
			b.write(0, body);
			break;
		case "APPEND":
			b = existing(path);
			b.write(b.data.length, body);
			break;
		case "OVERWRITE":
			b = existing(path);
			b.write(off, body);
			break;
		case "FINISH":
			if (existing(path).data.length != len)
				throw new Reply(418);
			return;
		default:
			throw new Reply(400);
		}
		applyFlags(b, m.group(2));
		if (cold)
			b.state |= STATE_COLD;
	}

	static int get(String path, long off, long len, Answer answer) throws Reply {
		Blob b = existing(path);
		if (off > b.data.length)
			throw new Reply(416);
		long end = len == 0 || off + len > b.data.length ? b.data.length : off + len;
		answer.line2 = "fsize=" + b.data.length;
		answer.body = Arrays.copyOfRange(b.data, (int) off, (int) end);
		return 200;
	}

	static String stat(String path, boolean follow) throws Reply {
		Node n = nodes.get(path);
		if (n == null && !isDir(path))
			throw new Reply(404);
		if (n == null || n.type == 'D') {
			long made = n == null ? 0 : n.cdate;
			return String.format("ftype=dir fsize=0 cdate=%d mdate=%d nlink=1 state=0x0 edate=0", made, made);
		}
		if (n.type == 'S' && !follow)
			return String.format("ftype=symlink fsize=%d cdate=%d mdate=%d nlink=1 state=0x0 edate=0 lpid=%s",
					n.target.length(), n.cdate, n.cdate, URLEncoder.encode(n.target, StandardCharsets.UTF_8));
		Blob b = existing(path);
		return String.format("ftype=normal fsize=%d cdate=%d mdate=%d nlink=%d state=0x%x edate=%s md5=%s",
				b.data.length, b.cdate, b.mdate, b.nlink, b.state, b.edate, md5hex(b.data));
	}

	/** The direct children of a directory, by name: "TYPE NAME FSIZE CDATE MDATE NLINK". */
	static TreeMap<String, String> children(String dir) throws Reply {
		if (!isDir(dir))
			throw new Reply(404);
		TreeMap<String, String> entries = new TreeMap<>();
		String prefix = dir + "/";
		for (Map.Entry<String, Node> e : nodes.tailMap(prefix).entrySet()) {
			if (!e.getKey().startsWith(prefix))
				break;
			String rest = e.getKey().substring(prefix.length());
			Node n = e.getValue();
			String child = rest.split("/")[0];
			if (!child.equals(rest))
				entries.putIfAbsent(child, "D " + child + " 0 0 0 1");
			else if (n.type == 'F')
				entries.put(rest, String.format("F %s %d %d %d %d", rest, n.blob.data.length, n.blob.cdate,
						n.blob.mdate, n.blob.nlink));
			else
				entries.put(rest, String.format("%c %s 0 %d %d 1", n.type, rest, n.cdate, n.cdate));
		}
		return entries;
	}

	static String list(String dir, String opt, long off, long len, boolean plus) throws Reply {
		String start = optionValue(opt, "S"), end = optionValue(opt, "E");
		StringBuilder sb = new StringBuilder();
		long skipped = 0, given = 0;
		for (Map.Entry<String, String> e : children(dir).entrySet()) {
			if ((start != null && e.getKey().compareTo(start) < 0) || (end != null && e.getKey().compareTo(end) >= 0))
				continue;
			if (skipped++ < off)
				continue;
			if (len > 0 && given++ >= len)
				break;
			if (sb.length() > 0)
				sb.append('\t');
			String entry = e.getValue();
			sb.append(plus ? entry : entry.substring(0, entry.indexOf(' ', 2)));
		}
		return sb.toString();
	}

	static String optionValue(String opt, String name) {
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(opt == null ? "" : opt);
		return m.find() ? m.group(1) : null;
	}

	static String dirstat(String dir) throws Reply {
		long files = 0, dirs = 0, links = 0, size = 0;
		for (String entry : children(dir).values()) {
			String[] f = entry.split(" ");
			if (f[0].equals("D"))
				dirs++;
			else if (f[0].equals("S"))
				links++;
			else {
				files++;
				size += Long.parseLong(f[2]);
			}
		}
		return String.format("files=%d dirs=%d links=%d size=%d", files, dirs, links, size);
	}

	/** The requests that change the tree and answer with no body. */
	static void change(String method, String path, String opt) throws Reply {
		switch (method) {
		case "DEL":
			Node gone = nodes.get(path);
			if (gone == null)
				throw new Reply(404);
			if (gone.type == 'D')
				throw new Reply(406);
			nodes.remove(path);
			if (gone.type == 'F')
				gone.blob.nlink--;
			break;
		case "SYMLINK":
		case "HARDLINK":
			if (opt == null)
				throw new Reply(400);
			Blob target = method.equals("HARDLINK") ? existing(opt) : null;
			if (exists(path))
				throw new Reply(409);
			if (target != null) {
				newFile(path, target);
				target.nlink++;
			} else {
				Node link = new Node('S');
				link.target = opt;
				nodes.put(path, link);
			}
			break;
		case "COPY":
			if (opt == null)
				throw new Reply(400);
			Blob from = existing(path);
			// DEST, or FLAGS:DEST with something before the colon
			Matcher m = Pattern.compile("(?:([^/].*?):)?(/.*)").matcher(opt);
			if (!m.matches())
				throw new Reply(400);
			String dest = m.group(2);
			if (exists(dest))
				throw new Reply(409);
			Blob copy = new Blob();
			copy.write(0, from.data);
			applyFlags(copy, m.group(1) == null ? "" : m.group(1));
			newFile(dest, copy);
			break;
		case "MOVE":
			if (opt == null)
				throw new Reply(400);
			if (!nodes.containsKey(path))
				throw new Reply(404);
			if (exists(opt))
				throw new Reply(409);
			nodes.put(opt, nodes.remove(path));
			break;
		case "SET_BLOCK":
		case "CLR_BLOCK":
			int bit = BLOCK_REASONS.indexOf(opt);
			if (bit < 0)
				throw new Reply(400);
			Blob blocked = existing(path);
			if (method.equals("SET_BLOCK"))
				blocked.state |= 0x10L << bit;
			else
				blocked.state &= ~(0x10L << bit);
			break;
		case "SET_EXPIRE":
			if (opt == null || !opt.matches("[0-9]{14}"))
				throw new Reply(400);
			existing(path).edate = opt;
			break;
		case "CLR_EXPIRE":
			existing(path).edate = "0";
			break;
		case "MKDIR":
			if (exists(path))
				throw new Reply(409);
			nodes.put(path, new Node('D'));
			break;
		case "RMDIR":
			if (!isDir(path))
				throw new Reply(404);
			if (!children(path).isEmpty())
				throw new Reply(406);
			nodes.remove(path);
			break;
		}
	}
}
