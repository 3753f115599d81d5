package com.jaltatec.blesports.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One line of the weekly step ranking as downloaded by SyncRank. Not synced up and without an id
 * column: the table is replaced as a whole on each download.
 */
@DatabaseTable(tableName = "rank")
public class RankEntity {

    @DatabaseField
    private String user_id;

    @DatabaseField
    private int value;

    public RankEntity() {
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
