/*
 * Names four shared columns: deleted, modifyDate, createDate and syncDate.
 */
package com.elbedor.android.lib.db;

public interface DefaultColumnNames {
    String DELETED = "deleted";
    String MODIFY_DATE = "modifyDate";
    String CREATE_DATE = "createDate";
    String SYNC_DATE = "syncDate";
}
