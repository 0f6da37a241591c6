package com.talbera.basic.serviceprovider

import androidx.fragment.app.Fragment

/**
 * Hands the main screen its discover tab's page; the module that has the page provides it through TheRouter.
 */
interface IDiscoverFragmentService {
    val discoverFragment: Fragment?
}
