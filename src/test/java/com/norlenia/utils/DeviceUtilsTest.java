/*
 * Checks what DeviceUtils reads from Robolectric's telephony, display and settings shadows: the
 * carrier code, the density bucket name, and the device identifiers. The identifiers are expected
 * to be null when withheld and otherwise sent as hashes.
 */
package com.norlenia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.norlenia.ads.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void carrierCodeIsMccDashMncThatTheRequestAccepts() {
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // The operator string is the MCC followed by the MNC. The first three digits are the MCC,
        // so 31026 splits as 310-26 and 310260 as 310-260, and AdRequest.checkUrl must accept that
        // dash form inside a URL.
        tm.setNetworkOperator("31026");
        assertEquals("310-26", DeviceUtils.getCarrierCode(app));
        assertTrue(AdRequest.checkUrl("http://dsp.adserver.example/mob?carriercode=310-26"));
        tm.setNetworkOperator("310260");
        assertEquals("310-260", DeviceUtils.getCarrierCode(app));
        // no SIM or no network
        tm.setNetworkOperator("");
        // An empty operator gives null, not a bare dash.
        assertNull(DeviceUtils.getCarrierCode(app));
    }

    @Test
    public void densityPrefixBoundaries() {
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        // Each bucket includes its upper bound: 160 stays mdpi and 161 is hdpi, 240 is hdpi and
        // 241 xhdpi, 320 is xhdpi and 321 xxhdpi. Everything above 320, 640 included, is xxhdpi,
        // and 120 is mdpi because no lower bucket is named.
        int[] dpi = {120, 160, 161, 240, 241, 320, 321, 480, 640};
        String[] prefix = {"mdpi", "mdpi", "hdpi", "hdpi", "xhdpi", "xhdpi", "xxhdpi", "xxhdpi", "xxhdpi"};
        for (int i = 0; i < dpi.length; i++) {
            metrics.densityDpi = dpi[i];
            assertEquals("dpi " + dpi[i], prefix[i], DeviceUtils.getDeviceDensityPrefix(app));
        }
    }

    @Test
    public void withheldValuesAreNullAndGivenOnesHashedAsLowercaseHex() {
        // the device refuses the device id (no READ_PHONE_STATE)
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        tm.setImei("490154203237518");
        // With the permission taken away, both the raw IMEI and its hash must come back null, and
        // neither call may throw.
        tm.setReadPhoneStatePermission(false);
        assertNull(DeviceUtils.getDeviceIMEI(app));
        assertNull(DeviceUtils.getDidSHA1(app));
        tm.setReadPhoneStatePermission(true);
        assertEquals("490154203237518", DeviceUtils.getDeviceIMEI(app));
        // the hidden MAC address of Android 6 and later
        assertNull(DeviceUtils.getMacSHA1(app));
        // A null advertising id gives a null uid.
        assertNull(DeviceUtils.getUuid(app, null));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        // The ANDROID_ID set above is hashed and written as lowercase hex: 40 digits for SHA-1 and
        // 32 for MD5.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DeviceUtils.getDpidSHA1(app));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DeviceUtils.getDpidMD5(app));
    }
}
