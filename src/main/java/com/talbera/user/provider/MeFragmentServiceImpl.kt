package com.talbera.user.provider

import androidx.fragment.app.Fragment
import com.talbera.basic.serviceprovider.IMeFragmentService
import com.talbera.user.fragment.MeFragment

/**
 * The me tab's page, found by the main screen through TheRouter (AppServiceProvider).
 */
class MeFragmentServiceImpl : IMeFragmentService {
    override val meFragment: Fragment
        get() = MeFragment()
}
