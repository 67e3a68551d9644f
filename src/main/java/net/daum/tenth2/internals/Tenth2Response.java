/*
 * Turns the storage service's replies into Java results. resolveStatus converts a numeric status
 * code and description into either a normal return or a thrown exception of a matching type.
 * parseDictResponse splits a space-separated key=value reply into a map and URL-decodes the listed
 * keys. The two methods share no state beyond the constants.
 */
package net.daum.tenth2.internals;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.daum.tenth2.Logger;
import net.daum.tenth2.Tenth2Connector;
import net.daum.tenth2.exceptions.AuthenticationException;
import net.daum.tenth2.exceptions.BadFormatException;
import net.daum.tenth2.exceptions.FileAlreadyExistsException;
import net.daum.tenth2.exceptions.FileNotFoundException;
import net.daum.tenth2.exceptions.IncompleteException;
import net.daum.tenth2.exceptions.InvalidResponseException;
import net.daum.tenth2.exceptions.NotAcceptableException;
import net.daum.tenth2.exceptions.Tenth2Exception;

public class Tenth2Response {
    static public final int     RespCode_OK                 = 200;
    static public final int     RespCode_PartiallyWrote     = 201;
    static public final int     RespCode_NotModified        = 304;
    static public final int     RespCode_BadFormat          = 400;
    static public final int     RespCode_NotFound           = 404;
    static public final int     RespCode_NotAcceptable      = 406;
    static public final int     RespCode_AuthenticationFail = 407;
    static public final int     RespCode_FileAlreadyExists  = 409;
    static public final int     RespCode_OutOfRange         = 416;
    static public final int     RespCode_Incomplete         = 418;
    static public final int     RespCode_Error              = 500;

    static public final String  RespDesc_ServerErrorAcceptSession = "Server_Error_Accept_Session";


    /**
     * Returns normally only for 200 and 304. Every other code builds an exception, stamps it with
     * the code and description, and throws it.
     */
    static public void resolveStatus(final Tenth2ConnectionInfo connInfo,
                                     final int statusCode, final String statusDesc,
                                     @SuppressWarnings("unused") final String path) throws Tenth2Exception {
        Tenth2Exception ex = null;
        switch (statusCode) {
        case RespCode_OK:
        	break;
        case RespCode_NotModified:
        	break;
        case RespCode_BadFormat:
        	ex = new BadFormatException(connInfo);
        	break;
        case RespCode_NotFound:
        	ex = new FileNotFoundException(connInfo);
        	break;
        case RespCode_FileAlreadyExists:
        	ex = new FileAlreadyExistsException(connInfo);
        	break;
        case RespCode_NotAcceptable:
        	ex = new NotAcceptableException(connInfo);
        	break;
        case RespCode_AuthenticationFail:
        	ex = new AuthenticationException(connInfo, "from sa");
        	break;
        // A partial write (201) and an incomplete reply (418) are reported the same way, as
        // IncompleteException.
        case RespCode_PartiallyWrote:
        case RespCode_Incomplete:
        	ex = new IncompleteException(connInfo);
        	break;
        case RespCode_Error:
        	// Falls through into default. A 500 whose description equals
        	// RespDesc_ServerErrorAcceptSession first records the connection's address as a
        	// troubled host, then still throws the generic Tenth2Exception.
        	if (RespDesc_ServerErrorAcceptSession.equals(statusDesc) && (null != connInfo)) {
        		String troubledHost = connInfo.getToStringAddr();
                Tenth2Connector.setTroubledHost(troubledHost);
        	}
        // Also handles codes with no dedicated case, such as 416 (RespCode_OutOfRange), which
        // becomes a generic Tenth2Exception.
        default:
        	ex = new Tenth2Exception(connInfo, statusCode, statusDesc);
        	break;
        }

        if (null != ex) {
        	ex.setStatusCode(statusCode);
        	ex.setStatusDesc(statusDesc);
        	throw ex;
        }
    }

    /**
     * Keys whose values arrive URL-encoded and are decoded before they are stored.
     */
    static private final List<String> ENCODED_STAT_VALUES = Arrays.asList("pid", "lpid");
    
    /**
     * StringTokenizer skips runs of spaces, so "a=1  b=2" yields two entries. Each token is split
     * at its first '=', so "k=x=y" stores key "k" with value "x=y". A duplicate key keeps the last
     * value, and empty input returns an empty map.
     */
    static public Map<String, String> parseDictResponse(String resp) throws InvalidResponseException {
        Map<String, String> respdict = new Hashtable<String, String>();

        if (Logger.isIEnabled()) {
            Logger.i("dict resp: %s", resp);
        }

        String delim = " ";
        StringTokenizer resptoken = new StringTokenizer(resp, delim);
        while (resptoken.hasMoreTokens()) {
            String elem = resptoken.nextToken();
            int idx = elem.indexOf('=');
            // A token without '=' rejects the whole reply, even if earlier tokens parsed.
            if (idx == -1)
                throw new InvalidResponseException(null);
            String k = elem.substring(0, idx);
            String v = elem.substring(idx + 1);
            if (ENCODED_STAT_VALUES.contains(k)) {
            	v = InternalUtil.urlDecode(v);
            }
            respdict.put(k, v);
        }
        return respdict;
    }
};
