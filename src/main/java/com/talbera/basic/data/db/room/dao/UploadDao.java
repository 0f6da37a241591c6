/*
 * Room queries over three tables: upload_file for scanned files, upload_instance for the phones a
 * user uploads to, and uploading for the tasks. The LiveData queries run again and emit whenever
 * their table changes.
 */
package com.talbera.basic.data.db.room.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.talbera.basic.data.db.room.entity.UploadFileEntity;
import com.talbera.basic.data.db.room.entity.UploadInstanceEntity;
import com.talbera.basic.data.db.room.entity.UploadingEntity;

import java.util.List;

/** The local files offered for upload, and the user's upload phones and tasks. */
@Dao
public interface UploadDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertFile(UploadFileEntity file);

    @Query("DELETE FROM upload_file")
    void clearFiles();

    /**
     * Sorted by name within one file type.
     */
    @Query("SELECT * FROM upload_file WHERE fileType = :fileType ORDER BY fileName")
    LiveData<List<UploadFileEntity>> files(int fileType);

    @Query("SELECT * FROM upload_instance WHERE userId = :userId")
    List<UploadInstanceEntity> instances(long userId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertInstances(List<UploadInstanceEntity> list);

    @Delete
    void deleteInstance(UploadInstanceEntity instance);

    @Query("SELECT * FROM uploading WHERE userId = :userId ORDER BY uploadId")
    List<UploadingEntity> tasks(long userId);

    /**
     * Same rows as tasks, but observed, so lists follow each state change.
     */
    @Query("SELECT * FROM uploading WHERE userId = :userId ORDER BY uploadId")
    LiveData<List<UploadingEntity>> liveTasks(long userId);

    @Query("SELECT * FROM uploading WHERE uploadId = :uploadId")
    UploadingEntity task(long uploadId);

    /**
     * Inserted in one call; each row with uploadId 0 gets a new id.
     */
    @Insert
    void insertTasks(List<UploadingEntity> list);

    /**
     * Matches on uploadId and overwrites every column with the object's values.
     */
    @Update
    void updateTask(UploadingEntity task);

    /**
     * Touches only the state, leaving the progress fields as they are.
     */
    @Query("UPDATE uploading SET upLoadState = :state WHERE uploadId = :uploadId")
    void updateState(long uploadId, int state);

    @Query("DELETE FROM uploading WHERE uploadId = :uploadId")
    void deleteTask(long uploadId);
}
