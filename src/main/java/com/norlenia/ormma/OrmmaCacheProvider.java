package com.norlenia.ormma;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * The Class OrmmaCacheProvider.
 */
public abstract class OrmmaCacheProvider {
	/** The m context. */
	protected Context mContext;
	
	/**
	 * Instantiates a new ormma cache provider.
	 * 
	 * @param context
	 *            the context
	 */
	OrmmaCacheProvider(Context context) {
		mContext = context;
	}
	
	/**
	 * Constructs cache provider instance.
	 * 
	 * @param context
	 *            the context
	 */
	public static OrmmaCacheProvider getInstance(Context context) {
		// getExternalCacheDir exists only from API 8, so older devices build the same path by
		// hand.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			return new OrmmaCacheProviderFroyo(context);
		} else {
			return new OrmmaCacheProviderBase(context);
		}
	}
	
	/**
	 * Creates the directory for given url in external cache root directory.
	 * 
	 * @param url
	 *            the url
	 * @return the file
	 */
	public File createHashedDirectory(String url) {
		// Returns null, with no directories created, when storage is reported unavailable or there
		// is no cache directory.
		if (!isExternalStorageAvailable()) {
			return null;
		}
		File dir = getCacheDir();
		if (dir == null) {
			return null;
		}
		// mkdir creates a single level, so each parent is made in order. A false result for a
		// directory that already exists is ignored.
		dir.mkdir();
		File adDir = new File(dir.getPath() + File.separator + "ad");
		adDir.mkdir();
		// The url is used directly as the name of one directory under <cache>/ad.
		File baseDir = new File(adDir + File.separator + url);
		baseDir.mkdir();
		return baseDir;
	}
	
	/**
	 * Creates the assets directory inside the given directory.
	 * 
	 * @param dir
	 *            the parent directory
	 * @return the file
	 */
	public File createAssetsHashedDirectory(File dir) {
		// Creates <dir>/assets; dir must already exist, because mkdir makes only the last level.
		File baseDir = new File(dir + File.separator + "assets");
		baseDir.mkdir();
		return baseDir;
	}
	
	/**
	 * Gets the external cache directory for this application.
	 * 
	 * @return the external cache directory
	 */
	public File getExternalCacheDirectory() {
		return getCacheDir();
	}
	
	/**
	 * Gets the cache dir.
	 * 
	 * @return the cache dir
	 */
	protected abstract File getCacheDir();
	
	/**
	 * Checks the external storage state.
	 * 
	 * @return true when it is mounted and writable
	 */
	private boolean isExternalStorageAvailable() {
		boolean available = false;
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			available = true;
		}
		return available;
	}
	
	/**
	 * The Class OrmmaCacheProviderFroyo.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static class OrmmaCacheProviderFroyo extends OrmmaCacheProvider {
		
		/**
		 * Instantiates a new ormma cache provider froyo.
		 * 
		 * @param context
		 *            the context
		 */
		OrmmaCacheProviderFroyo(Context context) {
			super(context);
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see OrmmaCacheProvider#getCacheDir()
		 */
		@Override
		protected File getCacheDir() {
			// Null when external storage is not mounted.
			return mContext.getExternalCacheDir();
		}
	}
	
	/**
	 * The Class OrmmaCacheProviderBase.
	 */
	public static class OrmmaCacheProviderBase extends OrmmaCacheProvider {
		
		/**
		 * Instantiates a new ormma cache provider base.
		 * 
		 * @param context
		 *            the context
		 */
		OrmmaCacheProviderBase(Context context) {
			super(context);
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see OrmmaCacheProvider#getCacheDir()
		 */
		@Override
		protected File getCacheDir() {
			// Builds <external storage>/Android/data/<package>/cache one level at a time, the same
			// layout getExternalCacheDir returns.
			File dir = Environment.getExternalStorageDirectory();
			dir.mkdir();
			File androidDir = new File(dir.getPath() + File.separator + "Android");
			androidDir.mkdir();
			File dataDir = new File(androidDir.getPath() + File.separator + "data");
			dataDir.mkdir();
			File packageDir = new File(dataDir.getPath() + File.separator + getPackageName());
			packageDir.mkdir();
			File cacheDir = new File(packageDir.getPath() + File.separator + "cache");
			cacheDir.mkdir();
			return cacheDir;
		}
		
		/**
		 * Gets the name of the package.
		 * 
		 * @return the name of the package
		 */
		private String getPackageName() {
			return mContext.getApplicationContext().getPackageName();
		}
	}
}
