package com.talbera.basic.global

import com.talbera.basic.data.db.room.entity.UploadFileEntity

/** The upload screen's choice: how many files and bytes are ticked, whether the phone installs APKs (1) after the upload, and the files handed to the uploading list. */
object GlobalUploadData {
    var uploadCount = 0
    var uploadSize = 0L
    var autoInstall = 0
    var uploadFiles: MutableList<UploadFileEntity> = mutableListOf()
}
