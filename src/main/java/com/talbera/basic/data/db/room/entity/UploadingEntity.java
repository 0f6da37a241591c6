/*
 * A Room row for one upload task: the file, the target phone and the user, plus progress and the
 * chunked upload's server details. Room uses the empty constructor; the other builds a new task
 * and reads totalSize from the file.
 */
package com.talbera.basic.data.db.room.entity;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.io.File;

/**
 * One file being uploaded to one cloud phone. upLoadState: 7 waiting, 9 uploading, 4 retrying, 8 paused,
 * 1 or 2 failed, 10 parsing. fileRecordId, chunkUrl and chunkSize come from the upload's start
 * (SPEED_UPLOAD); finishSize is what the server has confirmed.
 */
@Entity(tableName = "uploading")
public class UploadingEntity {
    /**
     * Left at 0 for new tasks so the database generates it.
     */
    @PrimaryKey(autoGenerate = true)
    public long uploadId;
    public long userId;
    public long instanceId;
    public String url;
    public int upLoadState;
    public String filePath;
    public String fileName;
    public String fileIcon;
    /**
     * Compared against totalSize, the file's length in bytes.
     */
    public long finishSize;
    public long totalSize;
    public int autoInstall;
    public String packageName;
    public String taskType;
    public String taskRemark;
    public String errorResponse;
    public long fileRecordId;
    public String chunkUrl;
    public long chunkSize;

    public UploadingEntity() {
    }

    @Ignore
    public UploadingEntity(long userId, long instanceId, String url, int upLoadState, String filePath, String fileName,
                           String fileIcon, long finishSize, int autoInstall, String packageName, String taskType,
                           String taskRemark) {
        this.userId = userId;
        this.instanceId = instanceId;
        this.url = url;
        this.upLoadState = upLoadState;
        this.filePath = filePath;
        this.fileName = fileName;
        this.fileIcon = fileIcon;
        this.finishSize = finishSize;
        // Read once here: zero when the file is missing, and stale if the file changes afterwards.
        this.totalSize = new File(filePath).length();
        this.autoInstall = autoInstall;
        this.packageName = packageName;
        this.taskType = taskType;
        this.taskRemark = taskRemark;
    }

    /**
     * A new File for the stored path on each call.
     */
    public File getUpFile() {
        return new File(filePath);
    }
}
