package com.talbera.libutil.uiutil

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * The app's live activities, oldest first. MMKVUtil.getInstance registers it with the
 * application, so every activity is added when created and dropped when destroyed.
 */
class ActivityStackMgr private constructor() : Application.ActivityLifecycleCallbacks {
    private val activities = mutableListOf<Activity>()

    /**
     * Finishes every activity but those of the class named className (a full class name), so
     * that one is left in front.
     */
    fun exitToActivity(className: String) {
        activities.filter { it.javaClass.name != className }.forEach { it.finish() }
    }

    /**
     * Finishes the activities whose class has this simple name, e.g. "WebActivity".
     */
    fun finishActivityByName(simpleName: String) {
        activities.filter { it.javaClass.simpleName == simpleName }.forEach { it.finish() }
    }

    fun finishAllActivities() {
        activities.toList().forEach { it.finish() }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.add(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    companion object {
        private val instance = ActivityStackMgr()

        fun getInstance(): ActivityStackMgr = instance
    }
}
