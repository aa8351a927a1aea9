package com.mivorio.dev603083.app835057;

import android.content.ContentProvider;

/**
 * Base class for content providers backed by SQLite.
 */
public abstract class SQLiteContentProvider extends ContentProvider
    {
    /**
     * Each calling thread gets its own flag, so transactions on different threads do not see each
     * other's state.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
    }
