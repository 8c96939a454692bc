package com.elbedor.android.lib.db.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elbedor.android.lib.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper for building selection clauses for {@link SQLiteDatabase}. Each appended clause is combined using
 * {@code AND}. Projection columns can be mapped onto SQL expressions with {@link #map(String, String)}.
 */
public class SelectionBuilder {

    private String table = null;
    private final Map<String, String> projectionMap = new HashMap<>();
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<>();

    /**
     * Appends a selection clause with its arguments, combined with {@code AND} with the clauses before.
     * An empty selection is ignored.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }

        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }

        this.selection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            this.selectionArgs.addAll(Arrays.asList(selectionArgs));
        }

        return this;
    }

    /**
     * Sets the table (or joined tables) to operate on.
     */
    public SelectionBuilder table(String table) {
        this.table = table;
        return this;
    }

    private void assertTable() {
        if (table == null) {
            throw new IllegalStateException("Table not specified");
        }
    }

    /**
     * Maps a projection column onto an SQL clause: the column is queried as {@code clause AS column}.
     */
    public SelectionBuilder map(String fromColumn, String toClause) {
        projectionMap.put(fromColumn, toClause + " AS " + fromColumn);
        return this;
    }

    private String getSelection() {
        return selection.toString();
    }

    private String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[selectionArgs.size()]);
    }

    private void mapColumns(String[] columns) {
        if (columns == null) {
            return;
        }
        for (int i = 0; i < columns.length; i++) {
            final String target = projectionMap.get(columns[i]);
            if (target != null) {
                columns[i] = target;
            }
        }
    }

    @Override
    public String toString() {
        return "SelectionBuilder[table=" + table + ", selection=" + getSelection()
                + ", selectionArgs=" + Arrays.toString(getSelectionArgs()) + "]";
    }

    /**
     * Executes a query with the current values.
     */
    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return query(db, false, columns, null, null, orderBy, null);
    }

    /**
     * Executes a query with the current values.
     */
    public Cursor query(SQLiteDatabase db, boolean distinct, String[] columns, String groupBy, String having, String orderBy, String limit) {
        assertTable();
        if (columns != null) {
            columns = columns.clone();
            mapColumns(columns);
        }
        Logger.v("SelectionBuilder.query", "query(columns=" + Arrays.toString(columns) + ", distinct=" + distinct + ") " + this);
        return db.query(distinct, table, columns, getSelection(), getSelectionArgs(), groupBy, having, orderBy, limit);
    }

    /**
     * Executes an update with the current values.
     */
    public int update(SQLiteDatabase db, ContentValues values) {
        assertTable();
        Logger.v("SelectionBuilder.update", "update() " + this);
        return db.update(table, values, getSelection(), getSelectionArgs());
    }

    /**
     * Executes a delete with the current values.
     */
    public int delete(SQLiteDatabase db) {
        assertTable();
        Logger.v("SelectionBuilder.delete", "delete() " + this);
        return db.delete(table, getSelection(), getSelectionArgs());
    }
}
