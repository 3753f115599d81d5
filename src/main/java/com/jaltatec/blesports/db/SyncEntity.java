package com.jaltatec.blesports.db;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Columns shared by every synced table. guid is the primary key, so dao.update and dao.delete
 * find a row by it. sync_status 1 marks a row for upload (SyncBiz.getSyncNeededData);
 * SYNC_STATUS_NONE marks it as in step with the server. A deleted row is only flagged, so the
 * deletion can be synced too.
 */
public abstract class SyncEntity implements Serializable {

    public static final int SYNC_STATUS_NONE = 0;

    @DatabaseField(id = true)
    private String guid;

    @DatabaseField
    private int deleted;

    @DatabaseField
    private String last_modified;

    @DatabaseField
    private int sync_status;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setLast_modified(String last_modified) {
        this.last_modified = last_modified;
    }

    public void setSync_status(int sync_status) {
        this.sync_status = sync_status;
    }
}
