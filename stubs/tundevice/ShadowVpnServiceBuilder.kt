/*
 * Stand-in for the TUN device: under Robolectric VpnService.Builder.establish() finds no VPN
 * manager and hands back no interface. This shadow, registered for every Robolectric run in
 * robolectric.properties, hands back a real descriptor (a file in place of the kernel's TUN) and
 * keeps the applications the builder was told to leave out of the tunnel.
 */
package tundevice

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val config = ReflectionHelpers.getField<Any>(builder, "mConfig")
        disallowedApps = ReflectionHelpers.getField<List<String>?>(config, "disallowedApplications").orEmpty().toList()
        val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The packages left out of the last interface that was established. */
        @Volatile
        var disallowedApps: List<String> = emptyList()
    }
}
