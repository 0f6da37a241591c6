package com.talbera.basic.data.db.room.entity;

import androidx.room.Entity;

/** A cloud phone (negative ids: a pre-install group) that the user's upload tasks go to. */
@Entity(tableName = "upload_instance", primaryKeys = {"userId", "instanceId"})
public class UploadInstanceEntity {
    public long userId;
    public long instanceId;
    public String instanceName;
    public String instanceCode;
    public String url;
}
