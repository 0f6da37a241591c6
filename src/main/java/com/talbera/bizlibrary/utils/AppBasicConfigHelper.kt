/*
 * Keeps a process-wide list of activities in the order they were added and treats the last entry
 * as the top. Callers register with addActivity and unregister with removeActivity. The getters
 * walk the list from newest to oldest and, except for topActivity, skip activities that are
 * finishing or destroyed. The object also holds a background flag that only setBackground changes.
 */
package com.talbera.bizlibrary.utils

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import com.talbera.libutil.commonutil.Clog

object AppBasicConfigHelper {
    private const val TAG = "AppLauncher"
    private var isBackground = true
    /**
     * Not synchronized; adding the same activity twice stores it twice.
     */
    private val mActivityList: MutableList<Activity> = ArrayList()

    fun addActivity(activity: Activity) {
        Clog.d(TAG, "addActivity：$activity")
        mActivityList.add(activity).apply {
            Clog.d(TAG, "it.add(activity) $activity")
        }
    }

    fun <T : Activity> finishActivity(clazz: Class<T>) {
        // Finishes only the oldest matching activity; any later matches stay open.
        mActivityList.firstOrNull {
            clazz.isInstance(it)
        }?.finish()
    }

    /**
     * Returns the backing list itself, so it reflects later adds and removes.
     */
    val activityList: List<Activity>
        get() = mActivityList

    fun removeActivity(activity: Activity?) {
        Clog.d(TAG, "removeActivity：$activity")
        // A null or unregistered activity is ignored.
        if (mActivityList.contains(activity)) {
            Clog.d(TAG, "it.remove(activity) $activity")
            mActivityList.remove(activity)
        }
    }

    val mainActivity: Activity?
        get() {
            Clog.d(TAG, mActivityList.toString())
            val activityIterator = mActivityList.asReversed().iterator()
            while (activityIterator.hasNext()) {
                val activity = activityIterator.next()
                if (!activity.isFinishing && !activity.isDestroyed) {
                    // Matches on the text of the activity's toString and returns the newest live
                    // match.
                    if (activity.toString().contains("MainActivity")) {
                        return activity
                    }
                }
            }
            return null
        }

    val notDestroyedTopActivity: Activity?
        get() {
            Clog.d(TAG, mActivityList.toString())
            val activity = mActivityList.asReversed().firstOrNull {
                !it.isFinishing && !it.isDestroyed
            }
            Clog.d(TAG, "getNotDestroyedTopActivity $activity")
            return activity
        }

    val notDestroyedTopFragmentActivity: FragmentActivity?
        get() {
            Clog.d(TAG, mActivityList.toString())
            val activity = mActivityList.asReversed().firstOrNull {
                // The type check here makes the cast below succeed, or yield null when nothing
                // matches.
                !it.isFinishing && !it.isDestroyed && it is FragmentActivity
            }
            Clog.d(TAG, "getNotDestroyedTopFragmentActivity $activity")
            return activity as FragmentActivity?
        }

    val topActivity: Activity?
        get() {
            Clog.d(TAG, "getTopActivity ${mActivityList.lastOrNull()}")
            // May return an activity that is already finishing or destroyed.
            return mActivityList.lastOrNull()
        }

    fun isBackground(): Boolean {
        return isBackground
    }

    fun setBackground(background: Boolean) {
        isBackground = background
    }
}
