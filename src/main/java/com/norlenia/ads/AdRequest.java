/*
 * Builds the query URL for a banner request, combining device, network and app data with optional
 * user targeting values, then checks every parameter against a table of validators. Builder
 * collects targeting values and hands them to a new AdRequest. createHTTPrequest calls
 * buildHTTPrequest, which adds targeting on top of buildBaseHTTPRequest, which in turn adds
 * placement and ad-id data on top of createDefaultRequest. checkUrl parses the finished URL back
 * into pairs and looks each key up in PARAMS, so any key a builder step adds must also be
 * registered there. The last URL built is kept in a static field for diagnostics.
 */
package com.norlenia.ads;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.norlenia.location.AbstractLocationManager;
import com.norlenia.request.HTTPRequestBuilder;
import com.norlenia.utils.AdIdUtils;
import com.norlenia.utils.DeviceUtils;
import com.norlenia.utils.JarUtils;
import com.norlenia.utils.Log;
import com.norlenia.utils.Utils;
import com.norlenia.view.BannerRequest;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class AdRequest extends BannerRequest implements Serializable
{
	private static final String TAG = "NORLENIA:AdRequest";
	
	public static final boolean DEBUG = false;
	/**
	 * Sent as parameter "v"; the API_VERSION validator accepts only exactly four digits, so a
	 * value of any other length makes every checkUrl call fail.
	 */
	public static final String VERSION = "5485";

	// ------------------------------------ DSP URLS

	private static volatile String LAST_REQUEST = new Date().toString();

	/**
	 * getServerUrl picks one of these two bases; both end in "?" so the builder's parameters
	 * follow directly.
	 */
	private static final String URL_PRODUCTION_SERVER = "http://dsp.adserver.example/mob?";
	private static final String URL_TEST_SERVER = "http://dsp-test.adserver.example/api/service/mob?";

	// ------------------------------------

	private static int REQUEST_BUILD_RETRY_COUNT = 5;

	// ------------------------------------ PARAMETER NAMES

	private static final String PARAM_API_VERSION = "v";
	/**
	 * Short wire names for query keys. Each one added to a request must also appear in the PARAMS
	 * table below, or checkUrl reports it as unexpected.
	 */
	private static final String PARAM_AD_SPACE = "p";
	private static final String PARAM_SITE_TYPE = "sitetype";
	private static final String PARAM_BANNER_COUNT = "num";
	private static final String PARAM_FORMAT = "format";

	private static final String PARAM_IDFA = "idfa";
	private static final String PARAM_IDFA_TRACKING = "idfatracking";
	private static final String PARAM_IMEI = "imei";
	private static final String PARAM_DEVICE_ID_SHA1 = "didsha1";
	private static final String PARAM_DEVICE_ID_MD5 = "didmd5";
	private static final String PARAM_ANDROID_ID = "androidid";
	private static final String PARAM_ANDROID_ID_SHA1 = "dpidsha1";
	private static final String PARAM_ANDROID_ID_MD5 = "dpidmd5";
	private static final String PARAM_MAC_MD5 = "macmd5";
	private static final String PARAM_MAC_SHA1 = "macsha1";
	private static final String PARAM_UID = "uid";

	private static final String PARAM_CARRIER = "op";
	private static final String PARAM_CARRIER_CODE = "carriercode";
	private static final String PARAM_NET_TYPE = "connectiontype";

	private static final String PARAM_HEIGHT = "h";
	private static final String PARAM_WIDTH = "w";
	private static final String PARAM_RESOLUTION = "resolution";
	private static final String PARAM_TESTING = "testmode";
	private static final String PARAM_DISPLAYED_NAME = "displayname";
	private static final String PARAM_APP_NAME = "appname";
	private static final String PARAM_PERMISSIONS = "permissions";
	private static final String DEVICE_MODEL = "devicemodel";
	private static final String DEVICE_MAKE = "devicemake";

	/**
	 * Formats a birth date as eight digits, e.g. 15 Feb 1990 becomes "19900215". The dob entry in
	 * PARAMS is therefore validated as a plain integer.
	 */
	private static final String BIRTH_DAY_FORMAT = "yyyyMMdd";
	private static final String AGE = "age";
	private static final String BIRTH_DAY = "dob";
	private static final String KEYWORDS = "keywords";
	private static final String GENDER = "gen";
	private static final String INCOME = "income";
	private static final String ETHNICITY = "ethnicity";
	private static final String EDUCATION = "education";
	private static final String GENDER_INTEREST = "gendersought";
	private static final String MARITAL_STATUS = "maritalstatus";
	private static final String GPS = "gps";

	// ------------------------------------

	@Deprecated
	public static String getLastRequest()
	{
		// Holds the most recent URL with a "&date=HH:mm:ss" suffix; before any request it holds
		// the class-load time as a Date string.
		return LAST_REQUEST;
	}


	protected AdRequest()
	{
	};

	/**
	 * On by default. When false, chooseLocation returns null and no gps parameter is sent, even if
	 * a location was set explicitly.
	 */
	private boolean mAllowLocation = true;
	private List<String> keywords;
	private Date birthDay;
	private Integer age;
	private Gender gender;
	private Income income;
	private Education education;
	private Location gps;
	private MaritalStatus maritalStatus;
	private GenderInterest genderInterest;
	private Ethnicity ethnicity;
	/**
	 * Both maps are assigned only by Builder.getRequest and are iterated on every build.
	 */
	private Map<PlacementDescription, String> ext;
	private Map<UserIdentifier, String> userIds;

	/**
	 * Initialises JarUtils and swallows any Error it throws, then builds the URL and validates it
	 * up to REQUEST_BUILD_RETRY_COUNT times, stopping at the first build that passes checkUrl.
	 */
	@Override
	protected String createHTTPrequest(Context context, Dimension dimension, String placementId, int bannerCount, String format, boolean forTest)
	{
		try
		{
			JarUtils.init(context);
		}
		catch (Error err)
		{
		}

		String result;
		// Counts build attempts. After five failed checks, the last string built is still returned
		// and stored.
		int retryConter = 0;
		do
		{
			result = buildHTTPrequest(context, dimension, placementId, bannerCount, format, forTest);

			if (checkUrl(result))
			{
				break;
			}
		}
		while (++retryConter < REQUEST_BUILD_RETRY_COUNT);
		// Example: a request built at 14:03:27 is stored as the URL followed by "&date=14:03:27".
		// Only this copy gets the suffix; the returned value does not.
		LAST_REQUEST = result + "&date=" + new SimpleDateFormat("HH:mm:ss").format(new Date());
		return result;
	}

	/**
	 * Adds targeting parameters on top of the base request, then renders it. Age and dob are
	 * independent, so both can be sent together. Encoding failures are swallowed, which leaves
	 * whatever was added before the failure.
	 */
	private String buildHTTPrequest(Context context, Dimension dimension, String placementId, int bannerCount, String format, boolean forTest)
	{

		HTTPRequestBuilder builder = buildBaseHTTPRequest(context, dimension, placementId, bannerCount, format, forTest);

		try
		{
			builder.add(AGE, age).add(GPS, chooseLocation(context)).add(KEYWORDS, Utils.collectionToString(keywords)).add(EDUCATION, education).add(ETHNICITY, ethnicity).add(MARITAL_STATUS, maritalStatus)
					.add(GENDER, gender).add(GENDER_INTEREST, genderInterest).add(INCOME, income);
			// Keys are ext1 to ext5 and the user-id names; the loops in the static block register
			// all of them in PARAMS.
			for (Map.Entry<PlacementDescription, String> entry : ext.entrySet())
			{
				builder.add(entry.getKey().value, entry.getValue());
			}
			for (Map.Entry<UserIdentifier, String> entry : userIds.entrySet())
			{
				builder.add(entry.getKey().value, entry.getValue());
			}
			if (birthDay != null)
			{
				builder.add(BIRTH_DAY, new SimpleDateFormat(BIRTH_DAY_FORMAT).format(birthDay));
			}
		}
		catch (UnsupportedEncodingException e)
		{
		}

		return builder.build();
	}

	/**
	 * Adds placement, count, format, test flag, advertising-id data, a derived uid and the banner
	 * size to the default device request. It then logs the size and a masked placement id.
	 */
	private HTTPRequestBuilder buildBaseHTTPRequest(Context context, Dimension dimension, String placementId, int bannerCount, String format, boolean forTest)
	{
		HTTPRequestBuilder requestBuilder = createDefaultRequest(context, forTest);
		try
		{
			requestBuilder.add(PARAM_AD_SPACE, placementId).add(PARAM_BANNER_COUNT, bannerCount + "").add(PARAM_FORMAT, format).add(PARAM_TESTING, Boolean.toString(forTest));

			String identifier = null;
			if (context != null)
			{
				AdIdUtils.GoogleAdState adState = AdIdUtils.getGoogleAdState(context);
				requestBuilder.add(PARAM_IDFA, adState.getIdfa());
				// The limit flag has three states: true sends idfatracking=0, false sends 1, and
				// null omits the parameter.
				if (adState.isLimitAd() != null)
				{
					requestBuilder.add(PARAM_IDFA_TRACKING, adState.isLimitAd() ? 0 : 1);
				}
				identifier = adState.getIdfa();
			}
			// The uid seed is the advertising id, unless that is missing or AdIdUtils allows
			// extended ids. In either of those cases the Android ID is used instead.
			if (identifier == null || AdIdUtils.isExtendedIdsAllowed(context))
			{
				identifier = DeviceUtils.getAndroidId(context);
			}
			requestBuilder.add(PARAM_UID, DeviceUtils.getUuid(context, identifier));

			// Without a dimension, h and w are omitted and the logged size reads "null".
			if (dimension != null)
			{
				String width = String.valueOf(dimension.getWidth());
				requestBuilder.add(PARAM_HEIGHT, String.valueOf(dimension.getHeight())).add(PARAM_WIDTH, width);
			}

		}
		catch (UnsupportedEncodingException e)
		{
		}

		try
		{
			// Logging failures are swallowed so that they can never stop a request from being
			// built.
			String size = dimension != null ? dimension.getWidth() + "x" + dimension.getHeight() : null;

			Log.info(TAG, "Requesting banner: " + size + ", testmode=" + forTest + ", spaceID=" + getHiddenSpaceId(placementId));
		}
		catch (final RuntimeException err)
		{
		} // swallow

		return requestBuilder;
	}

	/**
	 * Masks a placement id for logging with asterisks. Examples: "123456" has length 6, so stars
	 * is 4 and the result is "****56". "12" gives "*2", any one-character id gives "*", and null
	 * stays null.
	 */
	private static String getHiddenSpaceId(final String placementId)
	{
		String toLog = null;
		if (placementId != null)
		{
			final int l = placementId.length();
			if (l > 1)
			{
				if (l == 2)
				{
					toLog = "*" + placementId.substring(1);
				}
				else
				{
					final int stars = placementId.length() - 2; // keep the last 2 symbols visible
					final StringBuilder builder = new StringBuilder();
					for (int i = 0; i < stars; ++i)
					{
						builder.append("*");
					}
					builder.append(placementId.substring(stars));
					toLog = builder.toString();
				}
			}
			else
			{
				toLog = "*";
			}
		}
		return toLog;
	}

	/**
	 * Starts a builder on the production or test base URL and adds device make and model, API
	 * version, site type, Android ID and device ID values with their hashes, MAC hashes, app
	 * names, carrier, network type, density and permissions, all taken from DeviceUtils.
	 */
	private HTTPRequestBuilder createDefaultRequest(Context context, boolean forTest)
	{
		String url = getServerUrl(forTest);
		HTTPRequestBuilder builder = new HTTPRequestBuilder(url);

		// Site type is fixed at "2", which is the only value the SITE_TYPE validator accepts.
		try
		{
			// System
			builder.add(DEVICE_MAKE, DeviceUtils.getDevicemake()).add(DEVICE_MODEL, Build.MODEL).add(PARAM_API_VERSION, VERSION).add(PARAM_SITE_TYPE, "2")
					// Android ID
					.add(PARAM_ANDROID_ID, DeviceUtils.getAndroidId(context)).add(PARAM_ANDROID_ID_SHA1, DeviceUtils.getDpidSHA1(context)).add(PARAM_ANDROID_ID_MD5, DeviceUtils.getDpidMD5(context))
					// Device ID
					.add(PARAM_IMEI, DeviceUtils.getDeviceIMEI(context)).add(PARAM_DEVICE_ID_SHA1, DeviceUtils.getDidSHA1(context)).add(PARAM_DEVICE_ID_MD5, DeviceUtils.getDidMD5(context))
					// MAC
					.add(PARAM_MAC_MD5, DeviceUtils.getMacMD5(context)).add(PARAM_MAC_SHA1, DeviceUtils.getMacSHA1(context))
					// Application info
					.add(PARAM_APP_NAME, DeviceUtils.getPackageName(context)).add(PARAM_DISPLAYED_NAME, DeviceUtils.getDisplayedName(context))
					// Connection
					.add(PARAM_CARRIER, DeviceUtils.getCarrierName(context)).add(PARAM_CARRIER_CODE, DeviceUtils.getCarrierCode(context))
					// internet
					.add(PARAM_NET_TYPE, DeviceUtils.getNetworkType(context))
					// resolution|density
					.add(PARAM_RESOLUTION, DeviceUtils.getDeviceDensityPrefix(context))
					// permissions
					.add(PARAM_PERMISSIONS, DeviceUtils.getPermissions(context));
		}
		catch (UnsupportedEncodingException e)
		{
		}
		return builder;
	}

	/**
	 * An explicitly set location wins over AbstractLocationManager's location. The result is
	 * "lat,lon", e.g. "48.1,11.5", the shape the GPS validator expects.
	 */
	private String chooseLocation(Context context)
	{
		String locationString = null;
		if (context == null || !mAllowLocation)
			return null;
		Location location = gps == null ? AbstractLocationManager.getLocation(context) : gps;
		if (location != null)
		{
			locationString = location.getLatitude() + "," + location.getLongitude();
		}
		return locationString;
	}

	/**
	 * A null argument is ignored, so a location once set cannot be cleared here; disableLocation
	 * stops it from being sent instead.
	 */
	@Override
	public void setGps(Location gps)
	{
		if (gps == null)
			return;
		this.gps = gps;
	}
	
	public Location getGps()
	{
		return gps;
	}

	@Override
	public boolean isLocationEnabled()
	{
		return mAllowLocation;
	}
	
	
	/**
	 * Only suppresses the gps parameter; the stored location is kept and is used again after
	 * enableLocation.
	 */
	public void disableLocation()
	{
		mAllowLocation = false;
	}

	public void enableLocation()
	{
		mAllowLocation = true;
	}

	public Gender getGender()
	{
		return gender;
	}

	public void setGender(Gender gender)
	{
		this.gender = gender;
	}

	public List<String> getKeywords()
	{
		return keywords;
	}

	public void setKeywords(List<String> keywords)
	{
		this.keywords = keywords;
	}

	public Date getBirthDay()
	{
		return birthDay;
	}

	public void setBirthDay(Date birthDay)
	{
		this.birthDay = birthDay;
	}

	public Integer getAge()
	{
		return age;
	}

	public void setAge(Integer age)
	{
		this.age = age;
	}

	protected String getServerUrl(boolean isTesting)
	{
		return isTesting ? URL_TEST_SERVER : URL_PRODUCTION_SERVER;
	}

	/**
	 * Each constant carries its wire code in value; toString returns that code and the GENDER
	 * validator compares against the same field.
	 */
	public static enum Gender
	{
		MALE("m"), FEMALE("f"), OTHER("u");

		private final String value;

		private Gender(String value)
		{
			this.value = value;
		}

		@Override
		public String toString()
		{
			return value;
		}
	}

	public static enum Income
	{
		/**
		 * The codes sent are the strings, not the constant names. For example, FROM_15_TO_25 sends
		 * "15to24", and the INCOME validator accepts only these codes.
		 */
		LESS_THAN_15("lt15"), FROM_15_TO_25("15to24"), FROM_25_TO_40("25to39"), FROM_40_TO_60("40to59"), FROM_60_TO_75("60to75"), FROM_75_TO_100("75to100"), MORE_THAN_100(
				"mt100");

		private final String value;

		private Income(String value)
		{
			this.value = value;
		}

		@Override
		public String toString()
		{
			return value;
		}
	}

	public static enum Education
	{
		SECONDARY_UNFINISHED("ltsecondary"), SECONDARY("secondary"), UNIVERSITY("university"), ADVANCED("advanced");

		private final String value;

		private Education(String value)
		{
			this.value = value;
		}
		
		@Override
		public String toString()
		{
			return value;
		}
	}
	
	public static enum GenderInterest
	{
		MALE("m"), FEMALE("f"), BOTH("b");
		
		private final String value;
		
		private GenderInterest(String value)
		{
			this.value = value;
		}
		
		@Override
		public String toString()
		{
			return value;
		}
	}

	public static enum MaritalStatus
	{
		SINGLE("s"), MARRIED("m"), DIVORCED("d");

		private final String value;

		private MaritalStatus(String value)
		{
			this.value = value;
		}

		@Override
		public String toString()
		{
			return value;
		}
	}
	
	public static enum Ethnicity
	{
		WHITE("white"),
		MIDDLE_EASTERN("middleeastern"),
		BLACK("black"),
		LATINO("latino"),
		SOUTH_ASIAN("southasian"),
		ORIENTAL("oriental"),
		OTHER("other");
		
		private final String value;
		
		private Ethnicity(String value)
		{
			this.value = value;
		}
		
		@Override
		public String toString()
		{
			return value;
		}
		
	}
	
	/**
	 * The value strings become query keys verbatim, with the user's id as their value.
	 */
	public static enum UserIdentifier
	{
		VK("vk_id"),
		FACEBOOK("fb_id"),
		GPLUS("gp_id"),
		TWITTER("tw_id"),
		ODNOKLASSNIKI("od_id");
		
		private final String value;
		
		private UserIdentifier(String value)
		{
			this.value = value;
		}
		
		@Override
		public String toString()
		{
			return value;
		}
	}
	
	public static enum PlacementDescription
	{
		EXT1("ext1"),
		EXT2("ext2"),
		EXT3("ext3"),
		EXT4("ext4"),
		EXT5("ext5");
		private final String value;
		
		private PlacementDescription(String value)
		{
			this.value = value;
		}
		
		@Override
		public String toString()
		{
			return value;
		}
	}
	
	
	/**
	 * Collects targeting values and passes them to a new AdRequest. The ext and user-id maps are
	 * EnumMaps, so a repeated add for the same constant replaces its earlier value.
	 */
	public static class Builder
	{
		
		private List<String> mKeywords;
		private Integer mAge;
		private Date mBirthDay;
		private Gender mGender;
		private Ethnicity mEthnicity;
		private Education mEducation;
		private Income mIncome;
		private MaritalStatus mMaritalStatus;
		private GenderInterest mGenderInterest;
		private Location mGps;
		private Map<PlacementDescription, String> mExt;
		private Map<UserIdentifier, String> mUserIds;
		
		public Builder()
		{
			mExt = new EnumMap<PlacementDescription, String>(PlacementDescription.class);
			mUserIds = new EnumMap<UserIdentifier, String>(UserIdentifier.class);
		}
		/**
		 * Copies the given collection into a new list, replacing any keywords added before.
		 */
		public Builder setKeywords(Collection<String> keywords)
		{
			mKeywords = new ArrayList<String>(keywords);
			return this;
		}
		
		/**
		 * Appends the keyword only if it is not already present, e.g. adding "auto" twice keeps
		 * one entry. The list is created on first use.
		 */
		public Builder addKeyword(String keyword)
		{
			if (mKeywords == null)
				mKeywords = new LinkedList<String>();
			if (!mKeywords.contains(keyword))
				mKeywords.add(keyword);
			return this;
		}
		
		public Builder setBirthDay(Date date)
		{
			mBirthDay = date;
			return this;
		}
		
		public Builder setGender(Gender gender)
		{
			mGender = gender;
			return this;
		}
		
		public Builder setIncome(Income income)
		{
			mIncome = income;
			return this;
		}
		
		public Builder setEducation(Education education)
		{
			mEducation = education;
			return this;
		}
		
		public Builder setGps(Location gps)
		{
			mGps = gps;
			return this;
		}
		
		public Builder setMaritalStatus(MaritalStatus maritalStatus)
		{
			mMaritalStatus = maritalStatus;
			return this;
		}
		
		public Builder setGenderInterest(GenderInterest genderInterest)
		{
			mGenderInterest = genderInterest;
			return this;
		}
		
		public Builder setAge(Integer age)
		{
			mAge = age;
			return this;
		}
		
		public Builder setEthnicity(Ethnicity ethnicity)
		{
			mEthnicity = ethnicity;
			return this;
		}
		
		public Builder addUserIdentifier(UserIdentifier name, String value)
		{
			mUserIds.put(name, value);
			return this;
		}
		
		public Builder addPlacementDescription(PlacementDescription name, String value)
		{
			mExt.put(name, value);
			return this;
		}
		
		/**
		 * Hands over the builder's own list and maps, not copies, so later add calls on the same
		 * Builder also change requests already returned.
		 */
		public AdRequest getRequest()
		{
			AdRequest request = new AdRequest();
			request.keywords = mKeywords;
			request.age = mAge;
			request.birthDay = mBirthDay;
			request.gender = mGender;
			request.income = mIncome;
			request.ethnicity = mEthnicity;
			request.education = mEducation;
			request.genderInterest = mGenderInterest;
			request.maritalStatus = mMaritalStatus;
			request.gps = mGps;
			request.ext = mExt;
			request.userIds = mUserIds;
			return request;
		}
	}
	
	/* ///////////////////////////////// VALIDATION ZONE ///////////////////////////////// */

	private static final Map<String, Validator> PARAMS = new HashMap<String, Validator>();
	/**
	 * Maps every query key the builders may send to its validator. The date suffix stored in
	 * LAST_REQUEST is never passed through checkUrl, so it has no entry.
	 */
	static
	{
		PARAMS.put(PARAM_API_VERSION, Validator.API_VERSION);
		PARAMS.put(PARAM_AD_SPACE, Validator.INTEGER);
		PARAMS.put(PARAM_SITE_TYPE, Validator.SITE_TYPE);
		PARAMS.put(PARAM_BANNER_COUNT, Validator.INTEGER);
		PARAMS.put(PARAM_FORMAT, Validator.FORMAT);
		// ids
		PARAMS.put(PARAM_IDFA, Validator.TRUE);
		PARAMS.put(PARAM_IDFA_TRACKING, Validator.IDFA_TRACKING);

		PARAMS.put(PARAM_IMEI, Validator.TRUE);
		PARAMS.put(PARAM_DEVICE_ID_SHA1, Validator.TRUE);
		PARAMS.put(PARAM_DEVICE_ID_MD5, Validator.TRUE);
		PARAMS.put(PARAM_ANDROID_ID, Validator.TRUE);
		PARAMS.put(PARAM_ANDROID_ID_SHA1, Validator.TRUE);
		PARAMS.put(PARAM_ANDROID_ID_MD5, Validator.TRUE);
		PARAMS.put(PARAM_MAC_MD5, Validator.TRUE);
		PARAMS.put(PARAM_MAC_SHA1, Validator.TRUE);
		PARAMS.put(PARAM_UID, Validator.TRUE);
		// carrier
		PARAMS.put(PARAM_CARRIER, Validator.TRUE);
		PARAMS.put(PARAM_CARRIER_CODE, Validator.CARRIER_CODE);
		PARAMS.put(PARAM_NET_TYPE, Validator.TRUE);
		// screen sizes
		PARAMS.put(PARAM_HEIGHT, Validator.INTEGER);
		PARAMS.put(PARAM_WIDTH, Validator.INTEGER);
		PARAMS.put(PARAM_RESOLUTION, Validator.TRUE);
		// test
		PARAMS.put(PARAM_TESTING, Validator.BOOLEAN);
		// app info
		PARAMS.put(PARAM_DISPLAYED_NAME, Validator.TRUE);
		PARAMS.put(PARAM_APP_NAME, Validator.TRUE);
		PARAMS.put(PARAM_PERMISSIONS, Validator.TRUE);
		// device info
		PARAMS.put(DEVICE_MODEL, Validator.TRUE);
		PARAMS.put(DEVICE_MAKE, Validator.TRUE);
		// user data
		PARAMS.put(BIRTH_DAY, Validator.INTEGER); // BIRTH_DAY_FORMAT = "yyyyMMdd";
		PARAMS.put(AGE, Validator.INTEGER);
		PARAMS.put(KEYWORDS, Validator.TRUE);
		PARAMS.put(GENDER, Validator.GENDER);
		PARAMS.put(INCOME, Validator.INCOME);
		PARAMS.put(ETHNICITY, Validator.ETHNICITY);
		PARAMS.put(EDUCATION, Validator.EDUCATION);
		PARAMS.put(GENDER_INTEREST, Validator.GENDER_INTEREST);
		PARAMS.put(MARITAL_STATUS, Validator.MARITAL_STATUS);
		PARAMS.put(GPS, Validator.GPS);
		
		// Registers ext1 to ext5 and every user-id key, so new enum constants are accepted without
		// extra lines.
		for (PlacementDescription ext : PlacementDescription.values())
		{
			PARAMS.put(ext.value, Validator.TRUE);
		}
		
		for (UserIdentifier userId : UserIdentifier.values())
		{
			PARAMS.put(userId.value, Validator.TRUE);
		}
	}

	/**
	 * Splits the query on "&" and each pair on "=", URL-decodes the value and runs the key's
	 * validator. It keeps going after a failure so that every problem is logged. A pair like
	 * "age=" splits into one element and counts as illegal. Any exception, such as a malformed URL
	 * or a bad escape, gives false.
	 */
	public static boolean checkUrl(String src)
	{
		try
		{
			URL url = new URL(src);
			String query = url.getQuery();
			if (query == null)
			{
				Log.error_(TAG, "ERROR - request without query: " + src);
				return false;
			}
			String[] params = query.split("&");
			boolean ok = true;
			for (String param : params)
			{
				String[] keyValue = param.split("=");
				if (keyValue.length != 2)
				{
					Log.error_(TAG, "Illegal param pare in query: " + param);
					ok = false;
				}
				else
				{
					Validator validator = PARAMS.get(keyValue[0]);
					if (validator == null)
					{
						ok = false;
						Log.error_(TAG, "Unexpected param: " + keyValue[0]);
					}
					else
					{
						// Values are decoded before validation, so "48.1%2C11.5" is checked as
						// "48.1,11.5".
						if (!validator.validate(URLDecoder.decode(keyValue[1], "utf-8")))
						{
							ok = false;
							Log.error_(TAG, "Unexpected param '" + keyValue[0] + "' value: " + keyValue[1]);
						}
					}
				}
			}

			return ok;
		}
		catch (Exception e)
		{
			Log.error_(TAG, "Unparseable request: " + src);
			return false;
		}
	}

	/**
	 * One validator per kind of parameter value; each returns true when the decoded value has an
	 * acceptable form.
	 */
	private interface Validator
	{
		boolean validate(String value);

		static final Validator TRUE = new Validator()
		{
			@Override
			public boolean validate(String value)
			{
				return true;
			}
		};
		static final Validator INTEGER = new Validator()
		{
			@Override
			public boolean validate(String value)
			{
				return validateInteger(value);
			}
		};
		static final Validator BOOLEAN = new Validator()
		{
			@Override
			public boolean validate(String value)
			{
				try
				{
					Boolean.valueOf(value);
					return true;
				}
				catch (Exception ignored)
				{
					return false;
				}
			}
		};

		/**
		 * Requires exactly four characters that parse as a long, e.g. "5485" passes and "548"
		 * fails.
		 */
		static final Validator API_VERSION = new Validator()
		{
			@Override
			public boolean validate(String value)
			{
				if (value.length() != 4)
					return false;
				return validateInteger(value);
			}
		};
		static final Validator SITE_TYPE = new Validator()
		{
			@Override
			public boolean validate(String value)
			{
				return value.equals("2");
			}
		};
		static final Validator FORMAT = new Validator()
		{
			@Override
			public boolean validate(String value)
			{
				return "standard".equals(value) || "interstitial".equals(value) || "floating".equals(value) || "vast_2_0".equals(value);
			}
		};
		static final Validator IDFA_TRACKING = new Validator()
		{
			@Override
			public boolean validate(String value)
			{
				return "1".equals(value) || "0".equals(value);
			}
		};
		/**
		 * Expects two integers joined by one dash. For example, "250-01" splits into two parsable
		 * parts and passes, while "25001" gives one part and fails.
		 */
		static final Validator CARRIER_CODE = new Validator()
		{
			@Override
			public boolean validate(String value)
			{
				String[] parts = value.split("-");
				if (parts.length != 2)
					return false;
				return validateInteger(parts[0]) && validateInteger(parts[1]);
			}
		};

		// ////////// user data validators ///////////
		static final Validator GENDER = new Validator()
		{
			@Override
			public boolean validate(String value)
			{
				for (Gender gender : Gender.values())
				{
					if (value.equals(gender.value))
						return true;
				}
				return false;
			}
		};
		static final Validator ETHNICITY = new Validator()
		{
			@Override
			public boolean validate(String value)
			{
				for (Ethnicity ethnicity : Ethnicity.values())
				{
					if (value.equals(ethnicity.value))
						return true;
				}
				return false;
			}
		};
		static final Validator INCOME = new Validator()
		{
			@Override
			public boolean validate(String value)
			{
				for (Income income : Income.values())
				{
					if (value.equals(income.value))
						return true;
				}
				return false;
			}
		};
		static final Validator EDUCATION = new Validator()
		{
			@Override
			public boolean validate(String value)
			{
				for (Education education : Education.values())
				{
					if (value.equals(education.value))
						return true;
				}
				return false;
			}
		};
		static final Validator MARITAL_STATUS = new Validator()
		{
			@Override
			public boolean validate(String value)
			{
				for (MaritalStatus maritalStatus : MaritalStatus.values())
				{
					if (value.equals(maritalStatus.value))
						return true;
				}
				return false;
			}
		};
		static final Validator GENDER_INTEREST = new Validator()
		{
			@Override
			public boolean validate(String value)
			{
				for (GenderInterest genderInterest : GenderInterest.values())
				{
					if (value.equals(genderInterest.value))
						return true;
				}
				return false;
			}
		};
		/**
		 * Accepts two comma-separated numbers. "12.5" alone fails because reading the missing
		 * second element throws, and that exception is caught and turned into false.
		 */
		static final Validator GPS = new Validator()
		{
			@Override
			public boolean validate(String value)
			{
				String[] splitted = value.split(",");
				try
				{
					Double.valueOf(splitted[0]);
					Double.valueOf(splitted[1]);
					return true;
				}
				catch (Exception e)
				{
				}
				return false;
			}
		};
		// ////////// end of user data validators ///////////
	}

	/**
	 * Parses as a long, so "-5" and "19900215" pass, while "", "1.5" and values beyond the long
	 * range fail.
	 */
	static boolean validateInteger(String value)
	{
		try
		{
			Long.valueOf(value);
			return true;
		}
		catch (NumberFormatException ignored)
		{
		}
		return false;
	}
}
