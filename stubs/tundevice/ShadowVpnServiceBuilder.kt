/*
 * Stand-in for the TUN device: under Robolectric VpnService.Builder.establish() finds no VPN
 * manager and hands back no interface, and the builder's string forms of addresses call a libcore
 * parser that the JVM lacks, and its package check asks a package service that isn't there. This
 * shadow, registered for every Robolectric run in robolectric.properties, parses those numeric
 * addresses with the JVM, checks packages with the app's PackageManager, hands back a real
 * descriptor (a file in place of the kernel's TUN) and keeps the applications left out of it.
 */
package tundevice

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder
    private val disallowed = mutableListOf<String>()

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder =
        builder.addDnsServer(InetAddress.getByName(address))

    /** Throws NameNotFoundException for a package that isn't installed, as the real check does. */
    @Implementation
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        disallowed += packageName
        return builder
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        disallowedApps = disallowed.toList()
        val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The packages left out of the last interface that was established. */
        @Volatile
        var disallowedApps: List<String> = emptyList()
    }
}
