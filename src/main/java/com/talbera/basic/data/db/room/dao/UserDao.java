/*
 * Room queries over user_info, the accounts kept on this device with their login tokens. Each
 * update or delete matches one userId and does nothing when no row has it.
 */
package com.talbera.basic.data.db.room.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.talbera.basic.data.db.room.entity.UserEntity;

import java.util.List;

@Dao
public interface UserDao {
    /**
     * Newest login first.
     */
    @Query("SELECT * FROM user_info ORDER BY loginTime DESC")
    List<UserEntity> queryAll();

    /**
     * REPLACE deletes a clashing row and inserts the new one whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(UserEntity user);

    @Query("UPDATE user_info SET token = :token, refreshToken = :refreshToken, loginTime = :loginTime WHERE userId = :userId")
    void updateToken(long userId, String token, String refreshToken, long loginTime);

    /**
     * Rewrites every login field at once, unlike updateToken.
     */
    @Query("UPDATE user_info SET username = :username, password = :password, token = :token, refreshToken = :refreshToken, loginType = :loginType, loginTime = :loginTime WHERE userId = :userId")
    void updateLogin(long userId, String username, String password, String token, String refreshToken, String loginType, long loginTime);

    @Query("UPDATE user_info SET iconUrl = :iconUrl WHERE userId = :userId")
    void updateIconUrl(long userId, String iconUrl);

    @Query("DELETE FROM user_info WHERE userId = :userId")
    void delete(long userId);
}
