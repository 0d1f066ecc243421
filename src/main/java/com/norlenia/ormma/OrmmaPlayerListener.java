/*
 * OrmmaPlayer calls these only when a listener has been set on it.
 */
package com.norlenia.ormma;

/**
 * Told by an OrmmaPlayer when its media is ready, has played to the end, or failed.
 */
public interface OrmmaPlayerListener {
	
	void onPrepared();
	
	void onComplete();
	
	void onError();
}
