/*
 * Checks Utils' string helpers: parsing W3C dates, escaping non-ASCII bytes for URLs, and joining
 * a collection with commas.
 */
package com.norlenia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void parsesW3cDatesInBothZoneFormsAndEpochMillis() {
        Date expected = Date.from(Instant.parse("2014-03-05T06:20:00Z"));
        // Seconds are dropped: 10:20:30+0400 is expected as 06:20:00 UTC, the same instant as
        // 10:20+04:00 and as 02:50-03:30.
        assertEquals(expected, Utils.parseW3Cdate("2014-03-05T10:20:30+0400"));
        assertEquals(expected, Utils.parseW3Cdate("2014-03-05T10:20+04:00"));
        assertEquals(expected, Utils.parseW3Cdate("2014-03-05T02:50-03:30"));
        // A string made only of digits is read as epoch milliseconds.
        assertEquals(new Date(1394000000000L), Utils.parseW3Cdate("1394000000000"));
        long before = System.currentTimeMillis();
        // Text that is not a date gives the current time, not null.
        assertTrue(Utils.parseW3Cdate("soon").getTime() >= before);
    }

    @Test
    public void webSafeEscapesOnlyNonAsciiBytesInLowercaseHex() {
        // Only é is escaped, as its two UTF-8 bytes in lowercase hex; the space and the % stay as
        // they are.
        assertEquals("a%c3%a9 b%", Utils.toWebSafe("a\u00e9 b%"));
    }

    @Test
    public void collectionToStringSkipsNullsWithoutStrayCommas() {
        assertEquals("a,b", Utils.collectionToString(Arrays.asList(null, "a", null, "b")));
        // A list holding only null gives an empty string, while an empty or null collection gives
        // null.
        assertEquals("", Utils.collectionToString(Arrays.asList((String) null)));
        assertNull(Utils.collectionToString(Collections.<String>emptyList()));
        assertNull(Utils.collectionToString(null));
    }
}
