package com.elletia.network.sync.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Collects a table and a WHERE clause with its arguments, then runs a query, update or delete
 * with them. Each where() call is ANDed to the earlier ones in its own parentheses, and its
 * arguments follow theirs, so the calls may come in any order around table().
 */
public class SelectionBuilder {
    private String mTable;
    private final StringBuilder mSelection = new StringBuilder();
    private final ArrayList<String> mSelectionArgs = new ArrayList<>();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * A null or empty selection adds nothing, and neither do its arguments.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        // The parentheses keep an OR inside one call from escaping. For example, where("a=? OR
        // b=?", ...) then where("c=?", ...) gives "(a=? OR b=?) AND (c=?)".
        mSelection.append('(').append(selection).append(')');
        if (selectionArgs != null) {
            Collections.addAll(mSelectionArgs, selectionArgs);
        }
        return this;
    }

    private String getSelection() {
        // Null means no WHERE clause, so update and delete then touch every row of the table.
        return mSelection.length() > 0 ? mSelection.toString() : null;
    }

    private String[] getSelectionArgs() {
        // The arguments are in call order, matching the order of the ? marks across the ANDed
        // clauses.
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    /**
     * Columns are passed through as they are, so expressions such as "MAX(createdAt) AS
     * recent_date" work; null columns give every column.
     */
    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        // No GROUP BY or HAVING; an aggregate column works over all the rows that match.
        return db.query(mTable, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        // Returns the number of deleted rows. With no where() call, every row is deleted.
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }
}
