package com.talbera.libutil.uiutil

import android.app.Activity
import androidx.fragment.app.Fragment

/**
 * Whether a screen is still alive enough to touch its views.
 */
object LifeCycleChecker {

    /**
     * True for an activity that is neither finishing nor destroyed.
     */
    fun isActivitySurvival(activity: Activity?): Boolean {
        return activity != null && !activity.isFinishing && !activity.isDestroyed
    }

    /**
     * True for a fragment that is added, not detached or being removed, and whose activity
     * survives.
     */
    fun isFragmentSurvival(fragment: Fragment?): Boolean {
        return fragment != null && fragment.isAdded && !fragment.isDetached && !fragment.isRemoving &&
            isActivitySurvival(fragment.activity)
    }
}
