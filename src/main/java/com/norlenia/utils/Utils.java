/*
 * Static helpers for percent-encoding non-ASCII bytes, joining strings with commas, reading a
 * stream into text, and reading typed JSONObject values with a default. They also parse a date
 * given either as epoch milliseconds or as a date-time with an offset.
 */
package com.norlenia.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	private static  final String TAG = "NORLENIA:Utils";

	private static final String CHAR_SET = "ISO-8859-1";


	/**
	 * Bytes come from the platform default charset. Bytes with the high bit set become % plus two
	 * lowercase hex digits, and ASCII bytes pass through, so é encoded as UTF-8 (0xC3 0xA9)
	 * becomes %c3%a9.
	 */
	public static String toWebSafe(String aRegularString) {
		try {
			byte[] bytes = aRegularString.getBytes();
			StringBuilder ret = new StringBuilder();
			for (byte aByte : bytes) {
				if ((aByte & 0x80) > 0) {
					ret.append("%").append(byteToHex(aByte));
				} else {
					ret.append((char) aByte);
				}
			}
			return new String(ret.toString().getBytes(), CHAR_SET);
		} catch (UnsupportedEncodingException uee) {
			return null;
		}
	}

	private static String byteToHex(byte b) {
		char hexDigit[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		char[] array = { hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f] };
		return new String(array);
	}

    public static String collectionToString(Collection<String> slots){
        // Null or empty input gives null. Null elements are skipped without a comma, so [a, null,
        // b] gives a,b, and a collection of only nulls gives an empty string.
        if (slots != null && !slots.isEmpty()){
            boolean firstFlag = true;
            StringBuilder sb = new StringBuilder();
            for (String slot : slots) {
                if (slot != null) {
                    if (firstFlag) {
                        firstFlag = false;
                    } else {
                        sb.append(",");
                    }
                    sb.append(slot);
                }
            }
            return sb.toString();
        }
        return null;
    }

	public static String getStreamContent(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		String line;
		// readLine drops each line terminator and a newline is appended after every line. The
		// stream is not closed here.
		while ((line = reader.readLine()) != null){
			sb.append(line).append("\n");
		}
		return sb.toString();
	}

	public static String extractString(JSONObject json, String key, String defValue){
		return extractValue(json, key, defValue);
	}

	public static Boolean extractBoolean(JSONObject json, String key, Boolean defValue){
		return extractValue(json, key, defValue);
	}

	public static Long extractLong(JSONObject json, String key, Long defValue){
		if (json.has(key)){
			try {
				return json.getLong(key);
			} catch (JSONException e) {
				return defValue;
			}
		}
		return defValue;
	}

	private static <T> T extractValue(JSONObject json, String key, T defValue){
		if (json.has(key)){
			try {
				return (T) json.get(key);
			} catch (JSONException e) {
				return defValue;
			}
		}
		return defValue;
	}

	public static Date parseW3Cdate(String str) {
		SimpleDateFormat formatFrom = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
		SimpleDateFormat formatTo = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
		Date date;
		try {
			// A plain number is read as milliseconds since the epoch. Anything else goes to the
			// date-time parse, and if that also throws, the current time is returned.
			date = new Date(Long.parseLong(str));
		} catch (Exception e){
			try {
				// parse reads only the leading yyyy-MM-dd'T'HH:mm part, so seconds and zone are
				// dropped before the offset from getTimeZone is appended for the Z pattern.
				String dateToParse = formatFrom.format(formatFrom.parse(str));
				date = formatTo.parse(dateToParse + getTimeZone(str));

			} catch (Exception e1){
				date = new Date();
			}
		}

		return date;
	}

	private static String getTimeZone(String dateTime){
		StringBuilder sb = new StringBuilder();
		int position = dateTime.length() - 1;
		// A trailing +HHmm is kept as it is, and a trailing +HH:mm becomes +HHmm. For +02:00,
		// position-5 holds the sign, so +02 and 00 are joined into +0200. Any other ending gives
		// an empty string.
		if (dateTime.charAt(position-4) == '+' || dateTime.charAt(position-4) == '-'){
			sb.append(dateTime.substring(position-4));
		} else if ((dateTime.charAt(position-5) == '+' || dateTime.charAt(position-5) == '-')){
			if (dateTime.charAt(position -2) == ':'){
				sb.append(dateTime.substring(position-5, position-2));
				sb.append(dateTime.substring(position-1));
			}
		}

		return sb.toString();
	}
}
