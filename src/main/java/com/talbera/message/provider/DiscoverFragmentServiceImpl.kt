package com.talbera.message.provider

import androidx.fragment.app.Fragment
import com.talbera.basic.serviceprovider.IDiscoverFragmentService
import com.talbera.message.fragment.DiscoverFragment

/** The discover tab's page, for the main screen (AppServiceProvider names this class). */
class DiscoverFragmentServiceImpl : IDiscoverFragmentService {
    override val discoverFragment: Fragment
        get() = DiscoverFragment()
}
