/*
 * Builds the Room database client.db lazily and hands out the same instance until clearInstance
 * closes it; the next call then opens a fresh one.
 */
package com.talbera.basic.data.db.room.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.talbera.basic.data.db.room.dao.UploadDao;
import com.talbera.basic.data.db.room.dao.UserDao;
import com.talbera.basic.data.db.room.entity.UploadFileEntity;
import com.talbera.basic.data.db.room.entity.UploadInstanceEntity;
import com.talbera.basic.data.db.room.entity.UploadingEntity;
import com.talbera.basic.data.db.room.entity.UserEntity;

/**
 * The app's local database; one instance at a time, closed by clearInstance.
 */
@Database(entities = {UserEntity.class, UploadFileEntity.class, UploadInstanceEntity.class, UploadingEntity.class}, version = 2, exportSchema = false)
public abstract class ClientDatabase extends RoomDatabase {
    // Volatile, so the unlocked null check sees an instance fully built by another thread.
    private static volatile ClientDatabase instance;

    public abstract UserDao userDao();

    public abstract UploadDao uploadDao();

    public static ClientDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (ClientDatabase.class) {
                if (instance == null) {
                    // The application context keeps activities from being held. A version change
                    // drops all tables instead of migrating them, and queries may run on the main
                    // thread.
                    instance = Room.databaseBuilder(context.getApplicationContext(), ClientDatabase.class, "client.db")
                            .fallbackToDestructiveMigration().allowMainThreadQueries().build();
                }
            }
        }
        return instance;
    }

    public static void clearInstance() {
        synchronized (ClientDatabase.class) {
            if (instance != null) {
                instance.close();
                // Cleared so that the next getInstance builds a new database rather than returning
                // the closed one.
                instance = null;
            }
        }
    }
}
