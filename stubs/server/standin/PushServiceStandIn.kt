// Stand-in for the push service: Google Play services and Firebase Cloud Messaging's token service
// can't run under Robolectric (no Play services app, no Google servers). The app's real Firebase
// Messaging asks it for the token through Firebase's instance-ID component, as it would ask the
// instance-ID library.
package standin

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentDiscoveryService
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Play services, present and up to date: a Robolectric shadow, with
 * `@Config(shadows = [PlayServicesStandIn::class], instrumentedPackages = ["com.google.android.gms.common"])`. */
@Implements(GoogleApiAvailability::class)
class PlayServicesStandIn {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}

/** FCM's registration: a token per app install, kept until it is deleted. */
object PushServiceStandIn {
    /** Starts Firebase for [app] as its config file would, with this service as its instance-ID component. */
    fun install(app: Application) {
        val info = app.packageManager.getServiceInfo(ComponentName(app, ComponentDiscoveryService::class.java), PackageManager.GET_META_DATA)
        info.metaData.putString("com.google.firebase.components:" + Registrar::class.java.name, ComponentRegistrar::class.java.name)
        shadowOf(app.packageManager).addOrUpdateService(info)
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:1041002:android:${app.packageName}")
            .setProjectId("standin").setApiKey("standin").setGcmSenderId("1041002").build())
    }

    class Registrar : ComponentRegistrar {
        override fun getComponents() = listOf(Component.builder(FirebaseInstanceIdInternal::class.java).factory { InstanceId() }.build())
    }

    private class InstanceId : FirebaseInstanceIdInternal {
        private val install = UUID.randomUUID().toString()
        private var token: String? = null
        override fun getId() = install
        @Synchronized override fun getToken(): String = token ?: "$install:${UUID.randomUUID()}".also { token = it }
        override fun getTokenTask(): Task<String> = Tasks.forResult(getToken())
        @Synchronized override fun deleteToken(senderId: String, scope: String) { token = null }
        override fun addNewTokenListener(listener: FirebaseInstanceIdInternal.NewTokenListener) {}
    }
}
