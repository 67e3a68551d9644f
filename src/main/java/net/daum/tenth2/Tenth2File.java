/*
 * Gives a handle to one path on the daemon; the path is the only state. Each operation is a
 * separate round trip: simple commands go through Tenth2Util with a method name, the path and an
 * option string, while stat-style queries open a Tenth2Connection. STAT/LSTAT return a key/value
 * body that stat returns whole and checkStat narrows to one key for the typed getters. Listing
 * parses tab-separated records into ListedTenth2File entries.
 */
package net.daum.tenth2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

import net.daum.tenth2.exceptions.FileNotFoundException;
import net.daum.tenth2.exceptions.InvalidResponseException;
import net.daum.tenth2.exceptions.Tenth2Exception;
import net.daum.tenth2.internals.InternalUtil;
import net.daum.tenth2.internals.Tenth2Connection;
import net.daum.tenth2.internals.Tenth2Header;
import net.daum.tenth2.internals.Tenth2Response;
import net.daum.tenth2.util.Tenth2Util;

public class Tenth2File {
    private String mPath;

    /*
     * STATE Flags
     */
    public static final long STATE_BLOCK_MUSIC = 0x00000010;
    public static final long STATE_BLOCK_VIRUS = 0x00000020;
    public static final long STATE_BLOCK_ADMIN = 0x00000040;
    public static final long STATE_BLOCK_ETC = 0x00000080;
    public static final long STATE_BLOCK_FREE = 0x00000100;

    /**
     * One trailing slash is removed: "/svc/dir/" becomes "/svc/dir". A lone "/" stays as is,
     * "/a//" becomes "/a/", and null stays null.
     */
    public Tenth2File(String pathname) {
        mPath = pathname;
        if (mPath != null) {
            if (mPath.length() > 1 && mPath.charAt(mPath.length() - 1) == '/') {
                mPath = mPath.substring(0, mPath.length() - 1);
            }
        }
    }

    public String getPath() {
        return mPath;
    }

    public void delete() throws IOException {
        Tenth2Util.request("DEL", mPath);
    }

    public void createSymbolicLink(String linkpath) throws IOException {
        // The new link path is sent as the request path and this file's path as the option;
        // createLink uses the same layout.
        Tenth2Util.request("SYMLINK", linkpath, mPath, 0, 0);
    }

    public void createLink(String linkpath) throws IOException {
        Tenth2Util.request("HARDLINK", linkpath, mPath, 0, 0);
    }

    public void createCopyFile(String destPath, boolean rw, ExpireDate exp) throws IOException {
        // Option layout: "EXP", then "RW", then the expiry date, then ":" and the destination. rw
        // with no exp gives "RW:dest"; neither flag gives just "dest" with no colon.
        StringBuffer sbOption = new StringBuffer();

        String strRW = rw ? "RW" : "";
        String strExp = exp != null ? "EXP" : "";
        String strExpdate = exp == null ? "" : exp.getOptionDate();
        sbOption.append(strExp).append(strRW).append(strExpdate);

        if (sbOption.length() > 0)
            sbOption.append(":");
        sbOption.append(destPath);

        Tenth2Util.request("COPY", mPath, sbOption.toString(), 0, 0);
    }

    public void move(String destPath) throws IOException {
        Tenth2Util.request("MOVE", mPath, destPath, 0, 0);
    }

    @Deprecated
    public boolean renameTo(String newname) throws IOException {
        String oldsvc = Tenth2Authentication.getService(mPath);
        String newsvc = Tenth2Authentication.getService(newname);
        if (oldsvc.equals(newsvc) == false) {
            Logger.e("cannot rename %s -> %s (different svc)", mPath, newname);
            return false;
        }

        if (getPath().equals(newname)) {
            Logger.e("cannot rename %s -> %s (same)", mPath, newname);
            return false;
        }

        Tenth2File tfile = new Tenth2File(newname);
        if (tfile.exists()) {
            Logger.e("cannot rename %s -> %s (exists)", mPath, newname);
            return false;
        }

        createLink(newname);
        delete();

        return true;
    }

    public boolean exists() throws IOException {
        // STAT follows links; a NotFound status makes stat return null, which reads as false.
        return stat(true) != null;
    }

    public long length() throws IOException {
        // A non-numeric fsize value throws NumberFormatException.
        return Long.parseLong(checkStat("fsize", true));
    }

    public boolean isFile() throws IOException {
        // LSTAT does not follow links, so a symlink reports its own type, not its target's; the
        // comparison ignores case.
        String ftype = checkStat("ftype", false);
        if (ftype.toLowerCase().equals("normal"))
            return true;
        return false;
    }

    public boolean isSymbolicLink() throws IOException {
        String ftype = checkStat("ftype", false);
        if (ftype.toLowerCase().equals("symlink"))
            return true;
        return false;
    }

    public long lastModified() throws IOException {
        // Example: 1500000000 seconds becomes 1500000000000 ms.
        long mdate = Long.parseLong(checkStat("mdate", true));
        // response dates are second precision -> expected ms precision: *1000
        return mdate * 1000;
    }

    public boolean isAllowedOverwrite() throws IOException {
        String strState = checkStat("state", true);
        // first 2 chars are the prefix (0x), the rest are hex digits.
        long overwriteBit = 0x00000004;
        // The text is parsed as hex after the two-character prefix: "0x1004" gives 0x1004, which
        // has both the 0x4 and the 0x1000 bits set.
        long state = Long.parseLong(strState.substring(2), 16);
        if ((state & overwriteBit) == overwriteBit)
            return true;

        return false;
    }

    public boolean existsInColdZone() throws IOException {
        String strState = checkStat("state", true);
        // first 2 chars are the prefix (0x), the rest are hex digits.
        long coldZoneBit = 0x00001000;
        long state = Long.parseLong(strState.substring(2), 16);
        if ((state & coldZoneBit) == coldZoneBit)
            return true;

        return false;
    }

    public String readSymbolicLink() throws IOException {
        // Read through LSTAT so the value comes from the link itself; a missing key throws
        // InvalidResponseException.
        return checkStat("lpid", false);
    }

    public Map<String, String> stat(boolean followlink) throws IOException {
        Tenth2Connection conn = new Tenth2Connection();
        try {
            String stat = followlink ? "STAT" : "LSTAT";
            conn.sendRequest(stat, mPath, null, 0, 0);
            Tenth2Header header = conn.readHeader();

            int status = header.getStatus();
            // Only NotFound gives null without calling resolveStatus; other non-OK statuses go
            // through resolveStatus, and null is returned if it comes back.
            switch (status) {
                case Tenth2Response.RespCode_OK:
                    byte[] body = conn.readWholeBody(header);
                    return Tenth2Response.parseDictResponse(new String(body, "UTF-8"));
                case Tenth2Response.RespCode_NotFound:
                    return null;
                default:
                    Tenth2Response.resolveStatus(conn.getInfo(), status, header.getDesc(), mPath);
                    return null;
            }

        } finally {
            InternalUtil.closeQuietly(conn);
        }
    }

    public Map<String, String> dirstat() throws IOException {
        Tenth2Connection conn = new Tenth2Connection();
        try {
            conn.sendRequest("DIRSTAT", mPath, null, 0, 0);
            Tenth2Header header = conn.readHeader();

            int status = header.getStatus();
            switch (status) {
                case Tenth2Response.RespCode_OK:
                    byte[] body = conn.readWholeBody(header);
                    return Tenth2Response.parseDictResponse(new String(body, "UTF-8"));
                case Tenth2Response.RespCode_NotFound:
                    return null;
                default:
                    Tenth2Response.resolveStatus(conn.getInfo(), status, header.getDesc(), mPath);
                    return null;
            }
        } finally {
            InternalUtil.closeQuietly(conn);
        }
    }

    /**
     * Unlike stat, every status goes through resolveStatus before the body is read, and NotFound
     * is not turned into null. A missing key throws InvalidResponseException.
     */
    private String checkStat(String key, boolean followlink) throws IOException {
        Tenth2Connection conn = new Tenth2Connection();
        try {
            String stat = followlink ? "STAT" : "LSTAT";
            conn.sendRequest(stat, mPath, null, 0, 0);
            Tenth2Header header = conn.readHeader();

            Tenth2Response.resolveStatus(conn.getInfo(), header.getStatus(), header.getDesc(),
                    mPath);

            byte[] body = conn.readWholeBody(header);

            Map<String, String> resp = Tenth2Response.parseDictResponse(new String(body, "UTF-8"));
            String v = resp.get(key);
            if (v == null)
                throw new InvalidResponseException(conn.getInfo(), String.format(
                        "no stat key %s found", key));
            return v;

        } finally {
            InternalUtil.closeQuietly(conn);
        }
    }

    public String[] list() throws IOException {
        Tenth2File[] listFiles = listFiles();

        // null means the directory was not found, which is different from an empty array for an
        // empty directory.
        if (listFiles == null)
            return null;

        ArrayList<String> list = new ArrayList<String>();
        for (Tenth2File tf : listFiles)
            list.add(tf.getPath());

        return list.toArray(new String[] {});
    }

    public static class ListedTenth2File extends Tenth2File {
        public enum ListedFileType {
            FILE, SYMLINK, DIRECTORY
        };

        private ListedFileType type;

        /**
         * Only the LIST+ variants fill these; plain listings leave them 0.
         */
        public long fsize;
        public long cdate;
        public long mdate;
        public long nlink;

        public ListedTenth2File(String pathname, ListedFileType type) {
            this(pathname, type, 0, 0, 0, 0);
        }

        public ListedTenth2File(String pathname, ListedFileType type, long fsize, long cdate,
                long mdate, long nlink) {
            super(pathname);
            this.type = type;
            this.fsize = fsize;
            this.cdate = cdate;
            this.mdate = mdate;
            this.nlink = nlink;
        }

        public boolean isDirectory() {
            return type == ListedFileType.DIRECTORY;
        }

        public boolean isSymLink() {
            return type == ListedFileType.SYMLINK;
        }
    }

    public ListedTenth2File[] listFiles() throws IOException {
        return listFiles(true, null, null, 0, 0, false);
    }

    public ListedTenth2File[] listFiles(boolean absolutePath, String startKey, String endKey,
            int offset, int limit) throws IOException {
        return listFiles(absolutePath, startKey, endKey, offset, limit, false);
    }

    public ListedTenth2File[] listPlusFiles() throws IOException {
        return listFiles(true, null, null, 0, 0, true);
    }

    public ListedTenth2File[] listPlusFiles(boolean absolutePath, String startKey, String endKey,
            int offset, int limit) throws IOException {
        return listFiles(absolutePath, startKey, endKey, offset, limit, true);
    }

    private ListedTenth2File[] listFiles(boolean absolutePath, String startKey, String endKey,
            int offset, int limit, boolean listPlus) throws IOException {
        ArrayList<ListedTenth2File> list = new ArrayList<ListedTenth2File>();

        String method = listPlus ? "LIST+" : "LIST";
        // Keys are joined with no separator: start "a" and end "m" give S="a"E="m", and neither
        // key gives "NULL".
        String opt = "";
        if (startKey != null)
            opt = String.format("S=\"%s\"", startKey);
        if (endKey != null)
            opt += String.format("E=\"%s\"", endKey);
        if (opt.length() == 0)
            opt = "NULL";

        try {
            byte[] body = Tenth2Util.requestAndResponse(method, mPath, opt, offset, limit);
            String liststr = new String(body, "UTF-8");
            Logger.d(liststr);
            // Records are split on tabs and fields on spaces: type, name, and for LIST+ fsize,
            // cdate, mdate and nlink in that order.
            StringTokenizer st = new StringTokenizer(liststr, "\t");
            while (st.hasMoreTokens()) {
                String line = st.nextToken();
                StringTokenizer ltoken = new StringTokenizer(line, " ");
                String type = ltoken.nextToken();
                String name = ltoken.nextToken();

                String path = absolutePath ? mPath + '/' + name : name;
                // "D" means a directory and "S" a symlink; any other type letter is treated as a
                // file.
                ListedTenth2File.ListedFileType ftype = type.equals("D") ? ListedTenth2File.ListedFileType.DIRECTORY
                        : type.equals("S") ? ListedTenth2File.ListedFileType.SYMLINK
                        : ListedTenth2File.ListedFileType.FILE;

                if (listPlus) {
                    long fsize = Long.parseLong(ltoken.nextToken());
                    long cdate = Long.parseLong(ltoken.nextToken());
                    long mdate = Long.parseLong(ltoken.nextToken());
                    long nlink = Long.parseLong(ltoken.nextToken());
                    list.add(new ListedTenth2File(path, ftype, fsize, cdate, mdate, nlink));
                } else {
                    list.add(new ListedTenth2File(path, ftype));
                }

            }
        } catch (FileNotFoundException e) {
            // A FileNotFoundException from the request turns into null, which list passes on to
            // its caller.
            return null;
        }

        return list.toArray(new ListedTenth2File[] {});
    }

    public enum BlockReason {
        MUSIC,
        VIRUS,
        ADMIN,
        ETC,
        FREE
    }

    public void block(BlockReason reason) throws IOException {
        if (reason == null)
            throw new Tenth2Exception("Invalid argument: reason is null");
        // The option is the enum name, such as "MUSIC"; unBlock sends the same text.
        Tenth2Util.request("SET_BLOCK", mPath, reason.toString(), 0, 0);
    }

    public void unBlock(BlockReason reason) throws IOException {
        if (reason == null)
            throw new Tenth2Exception("Invalid argument: reason is null");
        Tenth2Util.request("CLR_BLOCK", mPath, reason.toString(), 0, 0);
    }

    public void setExpire(ExpireDate exp) throws IOException {
        if (exp == null)
            throw new Tenth2Exception("Invalid argument: exp is null");
        // Sends exp.toString(), whereas createCopyFile embeds exp.getOptionDate().
        Tenth2Util.request("SET_EXPIRE", mPath, exp.toString(), 0, 0);
    }

    public void clrExpire() throws IOException {
        Tenth2Util.request("CLR_EXPIRE", mPath, null, 0, 0);
    }

    public void mkdir() throws IOException {
        Tenth2Util.request("MKDIR", mPath, null, 0, 0);
    }

    public void rmdir() throws IOException {
        Tenth2Util.request("RMDIR", mPath, null, 0, 0);
    }

}
