/*
 * Abstract ContentProvider base that gives each thread its own Boolean flag through a ThreadLocal.
 */
package com.mivorio.dev130378.app157393;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	/**
	 * Per-thread flag.
	 */
	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
