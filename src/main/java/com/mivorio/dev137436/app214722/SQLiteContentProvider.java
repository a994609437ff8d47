package com.mivorio.dev137436.app214722;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A content provider on one SQLite database. Each write runs in a transaction, and a batch runs
 * all its operations in one; observers are told of the changed URIs once the transaction is
 * committed, so a batch notifies each URI once.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Kept per thread, so one thread's batch mode does not affect others.
     */
    final private ThreadLocal<Boolean> batchMode = new ThreadLocal<Boolean>();
    /** The URIs that the current thread's transaction changed. */
    final private ThreadLocal<Set<Uri>> changedUris = new ThreadLocal<Set<Uri>>();
    private SQLiteOpenHelper databaseHelper;

    protected abstract SQLiteOpenHelper createDatabaseHelper();

    /** Inserts inside the open transaction; returns the new row's URI, or null. */
    protected abstract Uri insertInTransaction(SQLiteDatabase db, Uri uri, ContentValues values);

    protected abstract int updateInTransaction(SQLiteDatabase db, Uri uri, ContentValues values, String selection, String[] selectionArgs);

    protected abstract int deleteInTransaction(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs);

    @Override
    public boolean onCreate() {
        databaseHelper = createDatabaseHelper();
        return true;
    }

    protected SQLiteOpenHelper getDatabaseHelper() {
        return databaseHelper;
    }

    /** Marks a URI whose observers hear of the change once the transaction is committed. */
    protected void noteChange(Uri uri) {
        Set<Uri> uris = changedUris.get();
        if (uris == null) {
            uris = new LinkedHashSet<Uri>();
            changedUris.set(uris);
        }
        uris.add(uri);
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return inTransaction(new Write<Uri>() {
            @Override
            public Uri run(SQLiteDatabase db) {
                return insertInTransaction(db, uri, values);
            }
        });
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return inTransaction(new Write<Integer>() {
            @Override
            public Integer run(SQLiteDatabase db) {
                return updateInTransaction(db, uri, values, selection, selectionArgs);
            }
        });
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return inTransaction(new Write<Integer>() {
            @Override
            public Integer run(SQLiteDatabase db) {
                return deleteInTransaction(db, uri, selection, selectionArgs);
            }
        });
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        batchMode.set(Boolean.TRUE);
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            batchMode.set(Boolean.FALSE);
            db.endTransaction();
            notifyChanges();
        }
    }

    private interface Write<T> {
        T run(SQLiteDatabase db);
    }

    /** Inside a batch the batch's transaction serves; otherwise the write gets its own. */
    private <T> T inTransaction(Write<T> write) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        if (Boolean.TRUE.equals(batchMode.get())) {
            return write.run(db);
        }
        db.beginTransaction();
        try {
            T result = write.run(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
            notifyChanges();
        }
    }

    private void notifyChanges() {
        Set<Uri> uris = changedUris.get();
        changedUris.remove();
        if (uris != null) {
            for (Uri uri : uris) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
    }
}
