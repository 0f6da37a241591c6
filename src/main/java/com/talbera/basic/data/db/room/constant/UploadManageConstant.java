package com.talbera.basic.data.db.room.constant;

/** Kinds of local files offered for upload, and whether an APK's app is installed here. */
public final class UploadManageConstant {
    public static final int TYPE_APK = 1;
    public static final int TYPE_FILE_RECENT = 2;
    public static final int TYPE_FOLDER = 3;
    public static final int INSTALL = 1;
    public static final int UNINSTALL = 0;
}
