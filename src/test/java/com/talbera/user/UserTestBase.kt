package com.talbera.user

import android.app.Activity
import com.talbera.app.AppTestBase
import com.talbera.basic.data.db.room.database.ClientDatabase
import com.talbera.basic.utils.UserInfoOperationUtil
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** The user screens against the API stand-in, with no one logged in at first. */
abstract class UserTestBase : AppTestBase() {
    @Before
    fun noUser() {
        UserInfoOperationUtil.clearUserInfo()
        ClientDatabase.clearInstance()
    }

    /** The activity [from] started last, opened as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
        return open(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }
}
