package com.talbera.app.provider

import android.content.Context
import com.talbera.basic.serviceprovider.IDeviceFragmentService
import com.talbera.basic.serviceprovider.IDiscoverFragmentService
import com.talbera.basic.serviceprovider.IMeFragmentService
import com.therouter.flow.Digraph
import com.therouter.inject.Interceptor

/**
 * Serves TheRouter.get(...) for the tab services, as TheRouter's Gradle plugin would register
 * them: each is the named class of the module that has the page, if that class is in the build.
 */
object AppServiceProvider : Interceptor {
    private val providers: Map<Class<*>, String> = mapOf(
        IDeviceFragmentService::class.java to "com.talbera.device.provider.DeviceFragmentServiceImpl",
        IDiscoverFragmentService::class.java to "com.talbera.message.provider.DiscoverFragmentServiceImpl",
        IMeFragmentService::class.java to "com.talbera.user.provider.MeFragmentServiceImpl"
    )

    @Suppress("UNCHECKED_CAST")
    override fun <T> interception(clazz: Class<T>?, vararg params: Any?): T? {
        val name = providers[clazz as Class<*>?] ?: return null
        return try {
            Class.forName(name).getDeclaredConstructor().newInstance() as T
        } catch (e: ClassNotFoundException) {
            null
        }
    }

    override fun initFlowTask(context: Context, digraph: Digraph) {
    }
}
