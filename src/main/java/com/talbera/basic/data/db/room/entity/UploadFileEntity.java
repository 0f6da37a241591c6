/*
 * A Room row for one local file offered for upload, keyed by its path so that each file appears
 * once.
 */
package com.talbera.basic.data.db.room.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/** A local file or app found by ScanFileHelper, offered for upload; fileType is an UploadManageConstant TYPE_*. */
@Entity(tableName = "upload_file")
public class UploadFileEntity {
    public String fileName;
    @PrimaryKey
    @NonNull
    public String filePath;
    public long fileSize;
    public String packageName;
    public int fileType;
    public String apkIcon;
    /**
     * UploadManageConstant INSTALL or UNINSTALL for APK rows.
     */
    public int installState;
    /**
     * Stored with the row, so replacing the row on a rescan resets it.
     */
    public boolean isChecked;

    public UploadFileEntity(String fileName, @NonNull String filePath, long fileSize, String packageName, int fileType,
                            String apkIcon, int installState, boolean isChecked) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.packageName = packageName;
        this.fileType = fileType;
        this.apkIcon = apkIcon;
        this.installState = installState;
        this.isChecked = isChecked;
    }

    /**
     * Room builds rows with the full constructor; this one fills packageName with empty text, no
     * icon and installState 0, which is UNINSTALL.
     */
    @Ignore
    public UploadFileEntity(String fileName, @NonNull String filePath, long fileSize, int fileType, boolean isChecked) {
        this(fileName, filePath, fileSize, "", fileType, null, 0, isChecked);
    }
}
