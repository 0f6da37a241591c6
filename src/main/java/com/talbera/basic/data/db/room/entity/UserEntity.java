/*
 * Room row of table user_info, keyed by userId; Room builds rows through the seven-argument
 * constructor and sets iconUrl, which the constructor leaves out, as a public field.
 */
package com.talbera.basic.data.db.room.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * An account that logged in on this device; the password is kept as StringHelper.convertMD5 makes
 * it.
 */
@Entity(tableName = "user_info")
public class UserEntity {
    @PrimaryKey
    public long userId;
    public String username;
    public String password;
    public String token;
    public String refreshToken;
    public String loginType;
    public long loginTime;
    /**
     * Null until assigned, since no constructor argument sets it.
     */
    public String iconUrl;

    public UserEntity(long userId, String username, String password, String token, String refreshToken,
                      String loginType, long loginTime) {
        this.userId = userId;
        this.username = username;
        this.password = password;
        this.token = token;
        this.refreshToken = refreshToken;
        this.loginType = loginType;
        this.loginTime = loginTime;
    }
}
