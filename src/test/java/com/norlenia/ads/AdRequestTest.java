/*
 * Checks how an AdRequest becomes a query string. Options combines a request built with every
 * targeting setter with a placement and size, and each parameter is compared after URL-decoding.
 * checkUrl is tested by appending one bad parameter at a time to a valid base. createHTTPrequest
 * is shown to rebuild a request that fails that check, and the builds are counted through log
 * lines.
 */
package com.norlenia.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.norlenia.view.Options;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A targeted request built as a banner view builds it, and the rules it is checked by. */
@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void targetedRequestCarriesTargetingAndDeviceValues() {
        // The shadowed operator code is what the request must report as carriercode, and it
        // appears split as "310-26" in the expected values.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("31026");
        Location where = new Location("gps");
        where.setLatitude(55.75);
        where.setLongitude(37.62);
        // GregorianCalendar months are zero-based, so (1990, 1, 3) is 3 February 1990 and is
        // expected as dob 19900203. The keyword containing a space checks that values are encoded
        // and then decoded back whole.
        AdRequest request = new AdRequest.Builder().setAge(34).setGender(AdRequest.Gender.FEMALE)
                .setKeywords(List.of("sport", "tennis club")).setGps(where)
                .setBirthDay(new GregorianCalendar(1990, 1, 3).getTime()).setIncome(AdRequest.Income.FROM_25_TO_40)
                .setEducation(AdRequest.Education.UNIVERSITY).setEthnicity(AdRequest.Ethnicity.LATINO)
                .setMaritalStatus(AdRequest.MaritalStatus.MARRIED).setGenderInterest(AdRequest.GenderInterest.BOTH)
                .addPlacementDescription(AdRequest.PlacementDescription.EXT1, "main screen")
                .addUserIdentifier(AdRequest.UserIdentifier.VK, "id42").getRequest();
        Options options = new Options();
        options.setAdRequest(request);
        options.setP("17");
        options.setBannerDimension(new Dimension(320, 50));

        String url = options.getHttpRequestString(app);
        assertTrue(url, url.startsWith("http://dsp.adserver.example/mob?"));
        // The generated URL must pass the same validator tested below, so the builder and the
        // checker agree on the format.
        assertTrue(url, AdRequest.checkUrl(url));
        Map<String, String> q = query(url);
        // Flat name/value pairs, read two at a time below; devicemake and appname come from the
        // running test environment, not from the request.
        String[] expected = {"p", "17", "num", "1", "format", "standard", "w", "320", "h", "50", "testmode", "false",
                "v", "5485", "sitetype", "2", "age", "34", "gen", "f", "keywords", "sport,tennis club",
                "gps", "55.75,37.62", "dob", "19900203", "income", "25to39", "education", "university",
                "ethnicity", "latino", "maritalstatus", "m", "gendersought", "b", "ext1", "main screen", "vk_id", "id42",
                "devicemake", Build.MANUFACTURER, "resolution", "mdpi", "appname", app.getPackageName(),
                "carriercode", "310-26"};
        for (int i = 0; i < expected.length; i += 2) {
            // The parameter name is the failure message, so a mismatch names its key.
            assertEquals(expected[i], expected[i + 1], q.get(expected[i]));
        }

        // disableLocation on the same request object changes what Options builds next, so Options
        // must not reuse an earlier URL that held gps.
        request.disableLocation();
        assertFalse(query(options.getHttpRequestString(app)).containsKey("gps"));
    }

    @Test
    public void checkUrlRejectsBadValuesUnknownAndMalformedParams() {
        // Every case below appends one parameter to this valid base, so a rejection can only come
        // from that parameter.
        String base = "http://dsp.adserver.example/mob?p=1&";
        assertTrue(AdRequest.checkUrl(base + "gps=1.5%2C-2"));
        // Covers v with the wrong length or a non-digit, numbers and enums with unknown values, a
        // carriercode without a dash or with a letter, a gps with one coordinate or with words, an
        // unknown name, and a name with an empty value, with no '=' or with two.
        String[] bad = {"v=548", "v=54a5", "sitetype=1", "num=two", "format=banner", "idfatracking=2",
                "carriercode=31026", "carriercode=310-2x", "gen=x", "income=x", "ethnicity=x", "education=x",
                "gendersought=x", "maritalstatus=x", "gps=55.7", "gps=north,east",
                "color=red", "age=", "age", "age=1=2"};
        for (String param : bad) {
            assertFalse(param, AdRequest.checkUrl(base + param));
        }
        // A URL with no query, and text that is not a URL, are rejected too.
        assertFalse(AdRequest.checkUrl("http://dsp.adserver.example/mob"));
        assertFalse(AdRequest.checkUrl("not a url?p=1"));
    }

    @Test
    public void invalidRequestIsRebuiltFiveTimesThenReturnedAsItIs() {
        Dimension size = new Dimension(320, 50);
        // Placement "abc" makes the built URL fail the check, so createHTTPrequest builds it
        // again. After five builds it returns the last URL anyway, and the prefix of that URL
        // differs from the one Options produced above.
        String url = new AdRequest.Builder().getRequest().createHTTPrequest(app, size, "abc", 1, "standard", true);
        assertTrue(url, url.startsWith("http://dsp-test.adserver.example/api/service/mob?") && url.contains("p=abc"));
        assertEquals(5, builds());

        // Clearing the log makes the next count cover only the valid request, which is built once.
        ShadowLog.clear();
        new AdRequest.Builder().getRequest().createHTTPrequest(app, size, "17", 1, "standard", true);
        assertEquals(1, builds());
    }

    // each build logs the request it starts
    private static long builds() {
        return ShadowLog.getLogsForTag("NORLENIA:AdRequest").stream().filter(l -> l.msg.startsWith("Requesting banner")).count();
    }

    /**
     * Takes everything after the first '?', splits it on '&' and splits each pair on its first '='
     * only, so values may contain '='; a repeated key keeps its last value, and every pair must
     * contain '='.
     */
    private static Map<String, String> query(String url) {
        Map<String, String> q = new HashMap<>();
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return q;
    }
}
