/*
 * Builds ESC/POS byte tickets for restaurant orders, payment receipts, internal notes, cash
 * closures and printer tests, and sends them to network, Bluetooth or USB printers. The public
 * print methods resolve the enabled printer configs, load the restaurant logo off the main thread,
 * build one byte array per config and hand it to send, which picks the transport by protocol.
 * Multi-printer methods print to every matching device in parallel and fail only when no device
 * succeeded. Discovery and pairing wrap Android broadcast and NSD callbacks in cancellable
 * coroutines that share a completion flag, a main-looper Handler for timeouts and a receiver or
 * listener reference, released by the finish helpers in the companion object and at the bottom of
 * the file.
 */
package com.oblavan.app.service

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.oblavan.app.model.AdminNote
import com.oblavan.app.model.DailyClosure
import com.oblavan.app.model.DiscoveredPrinter
import com.oblavan.app.model.OrderLine
import com.oblavan.app.model.OrderStatus
import com.oblavan.app.model.PaymentMethod
import com.oblavan.app.model.PrinterDeviceConfig
import com.oblavan.app.model.PrinterPaperWidth
import com.oblavan.app.model.PrinterProtocol
import com.oblavan.app.model.PrinterSettings
import com.oblavan.app.model.PrinterTarget
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantProfile
import com.oblavan.app.model.SalesChannel
import com.oblavan.app.model.WhatsAppFulfillmentType
import com.oblavan.app.model.effectivePaymentMethod
import com.oblavan.app.model.paymentEntries
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Holds only the Context; every call builds its own tickets and connections, so no printer state
 * is kept between calls.
 */
class EscPosPrinterManager(internal val context: Context) {
    /**
     * Service record UUID that printBluetooth passes to createRfcommSocketToServiceRecord.
     */
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    suspend fun printOrder(
        order: RestaurantOrder,
        target: PrinterTarget,
        settings: PrinterSettings,
        restaurant: RestaurantProfile = RestaurantProfile(),
        previousOrder: RestaurantOrder? = null
    ) = coroutineScope {
        val logo = loadLogo(restaurant.logoSource)
        // With no destination the call ends quietly instead of failing the require below.
        if (target == PrinterTarget.NONE) return@coroutineScope
        // Duplicate configs are collapsed by a key that includes the target, so the same physical
        // printer listed twice for one target receives the ticket once.
        val configs = settings.enabledFor(target)
            .distinctBy { "${it.protocol}:${it.address}:${it.port}:${it.usbVendorId}:${it.usbProductId}:${it.target}" }
        require(configs.isNotEmpty()) { "No hay impresoras habilitadas para este destino" }
        // Each device prints in its own async block; runCatching keeps one failing printer from
        // cancelling the coroutineScope and its sibling jobs, so results holds one Result per
        // device.
        val results = configs.map { config ->
            async { runCatching { sendOrder(order, restaurant, logo, previousOrder, config) } }
        }.awaitAll()
        // Succeeds when at least one printer accepted the ticket, e.g. two of three failing still
        // counts as printed.
        checkResults(results, "No se pudo imprimir en los equipos configurados")
    }


    internal suspend fun sendOrder(
        order: RestaurantOrder,
        restaurant: RestaurantProfile,
        logo: Bitmap?,
        previousOrder: RestaurantOrder?,
        config: PrinterDeviceConfig
    ) {
        send(config, buildOrderTicket(order, restaurant, logo, config, previousOrder))
    }

    suspend fun printReceipt(
        order: RestaurantOrder,
        restaurant: RestaurantProfile,
        config: PrinterDeviceConfig
    ) {
        // Receipts are refused for unpaid orders before any logo is loaded or connection opened.
        require(order.status == OrderStatus.PAID) { "El pedido todavía no está cobrado" }
        val logo = loadLogo(restaurant.logoSource)
        send(config, buildReceiptTicket(order, restaurant, logo, config))
    }
    suspend fun printReceipt(order: RestaurantOrder, restaurant: RestaurantProfile, settings: PrinterSettings) = coroutineScope {
        require(order.status == OrderStatus.PAID) { "El pedido todavía no está cobrado" }
        // Cashier printers are preferred; kitchen printers are used only when no cashier printer
        // is enabled.
        val base = settings.enabledFor(PrinterTarget.CASHIER).ifEmpty { settings.enabledFor(PrinterTarget.KITCHEN) }
        // The key leaves out the target, so one device configured for both cashier and kitchen
        // prints a single copy.
        val configs = base.distinctBy { "${it.protocol}:${it.address}:${it.port}:${it.usbVendorId}:${it.usbProductId}" }
        require(configs.isNotEmpty()) { "No hay impresoras habilitadas para el ticket" }
        val logo = loadLogo(restaurant.logoSource)
        val results = configs.map { config ->
            async {
                runCatching {
                    send(config, buildReceiptTicket(order, restaurant, logo, config))
                }
            }
        }.awaitAll()
        checkResults(results, "No se pudo imprimir el ticket")
    }

    suspend fun printNote(note: AdminNote, config: PrinterDeviceConfig, restaurant: RestaurantProfile = RestaurantProfile()) {
        val logo = loadLogo(restaurant.logoSource)
        send(config, buildNoteTicket(note, restaurant, logo, config))
    }

    suspend fun printCashClosure(closure: DailyClosure, config: PrinterDeviceConfig, restaurant: RestaurantProfile = RestaurantProfile()) {
        val logo = loadLogo(restaurant.logoSource)
        send(config, buildCashClosureTicket(closure, restaurant, logo, config))
    }

    suspend fun printCashClosure(closure: DailyClosure, restaurant: RestaurantProfile, settings: PrinterSettings) = coroutineScope {
        // Same cashier-then-kitchen fallback and target-free de-duplication as the settings-based
        // printReceipt.
        val base = settings.enabledFor(PrinterTarget.CASHIER).ifEmpty { settings.enabledFor(PrinterTarget.KITCHEN) }
        val configs = base.distinctBy { "${it.protocol}:${it.address}:${it.port}:${it.usbVendorId}:${it.usbProductId}" }
        require(configs.isNotEmpty()) { "No hay impresoras habilitadas para el cierre de Caja" }
        val logo = loadLogo(restaurant.logoSource)
        val results = configs.map { config ->
            async {
                runCatching {
                    send(config, buildCashClosureTicket(closure, restaurant, logo, config))
                }
            }
        }.awaitAll()
        checkResults(results, "No se pudo imprimir el cierre de Caja")
    }

    suspend fun printTest(config: PrinterDeviceConfig, restaurant: RestaurantProfile = RestaurantProfile()) {
        val logo = loadLogo(restaurant.logoSource)
        send(config, buildTestTicket(config, restaurant, logo))
    }

    /**
     * Runs Bluetooth and network discovery concurrently and merges them into one list.
     */
    suspend fun discoverPrinters(): List<DiscoveredPrinter> = coroutineScope {
        val found = linkedMapOf<String, DiscoveredPrinter>()
        val bluetooth = async { discoverBluetoothDevices() }
        val wifi = async { discoverNsdPrinters() }
        // The BT: and WIFI: prefixes keep a Bluetooth address and a network host from overwriting
        // each other; within one transport a later hit with the same key replaces the earlier one.
        bluetooth.await().forEach { found["BT:${it.address}"] = it }
        wifi.await().forEach { found["WIFI:${it.address}:${it.port}"] = it }
        // Final ordering comes entirely from the two comparators built here.
        found.values.sortedWith(NameTiebreakComparator(ProtocolOrderComparator()))
    }
    /**
     * Returns bonded devices plus whatever the discovery receiver collects within eight seconds; a
     * missing permission, adapter or disabled Bluetooth yields an empty list instead of an error.
     */
    @Suppress("MissingPermission")
    internal suspend fun discoverBluetoothDevices(): List<DiscoveredPrinter> = suspendCancellableCoroutine { continuation ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)) return@suspendCancellableCoroutine continuation.resume(emptyList())
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        if (adapter == null || !adapter.isEnabled) return@suspendCancellableCoroutine continuation.resume(emptyList())

        // Insertion-ordered map keyed by MAC address, seeded with every bonded device so they
        // appear even if discovery finds nothing.
        val found = linkedMapOf<String, DiscoveredPrinter>()
        adapter.bondedDevices.forEach { device ->
            found[device.address] = DiscoveredPrinter(PrinterProtocol.BLUETOOTH, device.name ?: "Dispositivo Bluetooth", device.address, 0, true)
        }
        // Shared one-shot flag: the receiver, the timeout and cancellation may all try to finish,
        // and only the first compareAndSet wins.
        val completed = AtomicBoolean(false)
        // The receiver is held in a Ref so the finish helper can unregister the same instance that
        // was registered.
        val receiver = Ref.ObjectRef<BroadcastReceiver?>()
        val handler = Handler(Looper.getMainLooper())
        // The receiver gets the shared map, flag, handler, continuation and adapter so it can add
        // devices and end the search on its own.
        receiver.element = BluetoothDiscoveryReceiver(found, completed, handler, this, continuation, adapter, receiver)

        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        // From Android 13 a runtime receiver must declare its export flag; NOT_EXPORTED keeps
        // other apps from sending these actions to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver.element, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver.element, filter)
        }
        // If discovery cannot start, the search ends at once with only the bonded devices;
        // otherwise an eight-second timeout ends it.
        if (!adapter.startDiscovery()) finishBluetoothDiscovery(completed, handler, this, continuation, found, adapter, receiver)
        else handler.postDelayed({ finishBluetoothDiscovery(completed, handler, this, continuation, found, adapter, receiver) }, 8_000)
        // The cancellation handler receives the same state as the finish path, so it can stop the
        // timer and receiver too.
        continuation.invokeOnCancellation(BluetoothDiscoveryCancellation(completed, handler, this, continuation, found, adapter, receiver))
    }

    /**
     * Suspends until the device reports BOND_BONDED, an error occurs or thirty seconds pass; an
     * already bonded device returns immediately.
     */
    @Suppress("MissingPermission")
    suspend fun pairBluetoothDevice(address: String): Unit = suspendCancellableCoroutine<Unit> { continuation ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) return@suspendCancellableCoroutine continuation.resumeWithException(IllegalStateException("Autoriza el permiso para conectar dispositivos Bluetooth"))
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        if (adapter == null || !adapter.isEnabled) return@suspendCancellableCoroutine continuation.resumeWithException(IllegalStateException("Activa Bluetooth para continuar"))
        // getRemoteDevice accepts only upper-case hex addresses and throws on malformed input,
        // which is turned into an invalid-address error.
        val remoteDevice = runCatching { adapter.getRemoteDevice(address.uppercase()) }
        if (remoteDevice.isFailure) return@suspendCancellableCoroutine continuation.resumeWithException(IllegalArgumentException("Dirección Bluetooth no válida"))
        val device = remoteDevice.getOrThrow()
        if (device.bondState == BluetoothDevice.BOND_BONDED) return@suspendCancellableCoroutine continuation.resume(Unit)
        // Bonding is started with any running discovery stopped, since discovery competes with the
        // adapter's connection work.
        adapter.cancelDiscovery()
        val completed = AtomicBoolean(false)
        val handler = Handler(Looper.getMainLooper())
        val receiver = Ref.ObjectRef<BroadcastReceiver?>()

        // Every exit path goes through finishPairing, which guards against finishing twice with
        // the shared flag.
        fun finish(error: Throwable? = null) = finishPairing(completed, handler, this, continuation, receiver, error)

        receiver.element = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                // Broadcasts for other actions or other devices are ignored; the address
                // comparison is case-insensitive because the stored address was upper-cased only
                // for lookup.
                if (intent?.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
                val changedDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                if (!changedDevice.address.equals(address, true)) return
                val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                // BOND_BONDING and any other intermediate state fall through, so the coroutine
                // keeps waiting for a final state or the timeout.
                when (state) {
                    BluetoothDevice.BOND_BONDED -> finish()
                    BluetoothDevice.BOND_NONE -> finish(IllegalStateException("El emparejamiento fue cancelado o rechazado"))
                }
            }
        }
        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver.element, filter, Context.RECEIVER_NOT_EXPORTED)
        else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver.element, filter)
        }
        // createBond returning false means the request was never started, so the call fails at
        // once instead of waiting for the timeout.
        val started = device.createBond()
        if (!started) finish(IllegalStateException("El dispositivo rechazó el emparejamiento"))
        else handler.postDelayed({ finish(IllegalStateException("La impresora no confirmó el emparejamiento a tiempo. Acepta el código en ambos equipos si aparece.")) }, 30_000)
        // Setting the flag first makes any late receiver or timeout call to finishPairing return
        // without touching the cancelled continuation.
        continuation.invokeOnCancellation {
            completed.set(true)
            handler.removeCallbacksAndMessages(null)
            receiver.element?.let { runCatching { context.unregisterReceiver(it) } }
        }
    }
    /**
     * Searches four printer service types in parallel and drops duplicates by host and port, so a
     * printer advertising two types appears once.
     */
    internal suspend fun discoverNsdPrinters(): List<DiscoveredPrinter> = coroutineScope {
        val serviceTypes = listOf("_printer._tcp.", "_pdl-datastream._tcp.", "_ipp._tcp.", "_ipps._tcp.")
        serviceTypes.map { type ->
            async { discoverNsdService(type) }
        }.awaitAll().flatten().distinctBy { "${it.address}:${it.port}" }
    }

    /**
     * Collects resolved services for one type for four seconds, then stops discovery and returns
     * what was found.
     */
    internal suspend fun discoverNsdService(serviceType: String): List<DiscoveredPrinter> = suspendCancellableCoroutine { continuation ->
        val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        // Resolve callbacks can arrive on binder threads, so the map must tolerate concurrent
        // writes.
        val found = ConcurrentHashMap<String, DiscoveredPrinter>()
        val handler = Handler(Looper.getMainLooper())
        val listener = Ref.ObjectRef<NsdManager.DiscoveryListener?>()

        fun finish() = finishNsdDiscovery(listener, this, continuation, found, nsd)

        listener.element = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String?) = Unit
            override fun onServiceFound(serviceInfo: NsdServiceInfo?) {
                val service = serviceInfo ?: return
                @Suppress("DEPRECATION")
                runCatching { nsd.resolveService(service, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
                        // Older platforms resolve one service at a time: one refused while another
                        // resolves is asked again shortly, until the search ends.
                        if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE && continuation.isActive) {
                            handler.postDelayed({ onServiceFound(service) }, 200)
                        }
                    }
                    override fun onServiceResolved(resolved: NsdServiceInfo?) {
                        // Services whose host cannot be read are skipped; the key host:port makes
                        // re-resolving the same printer overwrite its entry.
                        val host = resolved?.host?.hostAddress ?: return
                        // A missing or zero port is replaced by 9100.
                        val port = resolved.port.takeIf { it > 0 } ?: 9100
                        found["$host:$port"] = DiscoveredPrinter(
                            PrinterProtocol.WIFI,
                            resolved.serviceName.ifBlank { "Impresora de red" },
                            host,
                            port
                        )
                    }
                }) }
            }
            override fun onServiceLost(serviceInfo: NsdServiceInfo?) = Unit
            override fun onDiscoveryStopped(serviceType: String?) = Unit
            // A failed start or stop ends the search with whatever has been resolved so far.
            override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) = finish()
            override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) = finish()
        }
        val started = runCatching { nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener.element) }
        // A failed start finishes immediately; the delayed finish still runs later but
        // finishNsdDiscovery resumes only while the continuation is active, so the second call has
        // no effect on the result.
        if (started.isFailure) finish()
        handler.postDelayed({ finish() }, 4_000)
        // On cancellation the timer and discovery are stopped without resuming, since the
        // coroutine is already cancelled.
        continuation.invokeOnCancellation {
            handler.removeCallbacksAndMessages(null)
            listener.element?.let { runCatching { nsd.stopServiceDiscovery(it) } }
        }
    }

    /**
     * Disabled configs are rejected here, so every public print path enforces it; network printing
     * is moved to the IO dispatcher here, while the Bluetooth and USB paths switch dispatchers
     * themselves.
     */
    internal suspend fun send(config: PrinterDeviceConfig, bytes: ByteArray) {
        require(config.enabled) { "La impresora ${config.name} está deshabilitada" }
        when (config.protocol) {
            PrinterProtocol.WIFI -> withContext(Dispatchers.IO) { printWifi(config, bytes) }
            PrinterProtocol.BLUETOOTH -> printBluetooth(config, bytes)
            PrinterProtocol.USB -> printUsb(config, bytes)
        }
    }

    /**
     * Blocking RFCOMM connect and write run on the IO dispatcher; the printer must already be
     * bonded.
     */
    @Suppress("MissingPermission")
    private suspend fun printBluetooth(config: PrinterDeviceConfig, bytes: ByteArray) = withContext(Dispatchers.IO) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) throw IllegalStateException("Falta permiso Bluetooth. Autorízalo desde la aplicación.")
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            ?: throw IllegalStateException("Bluetooth no disponible")
        require(adapter.isEnabled) { "Activa Bluetooth" }
        // The first bonded device whose address or name matches, both case-insensitively, is used,
        // so a config with a stale MAC can still match by name.
        val device = adapter.bondedDevices.firstOrNull {
            it.address.equals(config.address, true) || it.name.equals(config.name, true)
        } ?: throw IllegalStateException("Impresora Bluetooth no emparejada. Configura MAC o nombre: ${config.address}")
        // Discovery is cancelled before connecting, since a running discovery slows or breaks
        // RFCOMM connections.
        adapter.cancelDiscovery()
        // use closes the socket and stream even if connect or write throws, so the channel is
        // freed for the next ticket.
        device.createRfcommSocketToServiceRecord(sppUuid).use { socket ->
            socket.connect()
            socket.outputStream.use {
                it.write(bytes)
                it.flush()
            }
        }
    }
    /**
     * Sends the whole ticket in one bulk transfer to the first interface that has a bulk OUT
     * endpoint.
     */
    private suspend fun printUsb(config: PrinterDeviceConfig, bytes: ByteArray) = withContext(Dispatchers.IO) {
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val device = findUsb(usb, config) ?: throw IllegalStateException("No se encontró la impresora USB configurada")
        // Suspends for the user's permission answer before the device is opened.
        if (!usb.hasPermission(device)) requestUsbPermission(usb, device)
        // Interfaces are scanned in order, and the first one with any bulk OUT endpoint is chosen;
        // first below then cannot fail because that interface is known to have one.
        val iface = (0 until device.interfaceCount).map(device::getInterface).firstOrNull { candidate ->
            (0 until candidate.endpointCount).any {
                candidate.getEndpoint(it).let { endpoint -> endpoint.direction == UsbConstants.USB_DIR_OUT && endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            }
        } ?: throw IllegalStateException("La impresora USB no tiene endpoint de salida compatible")
        val endpoint = (0 until iface.endpointCount).map(iface::getEndpoint).first {
            it.direction == UsbConstants.USB_DIR_OUT && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK
        }
        val connection = usb.openDevice(device) ?: throw IllegalStateException("No se pudo abrir la impresora USB")
        try {
            require(connection.claimInterface(iface, true)) { "No se pudo reclamar la interfaz USB" }
            // One transfer with a five-second timeout; a short or negative count means the ticket
            // was not fully written and fails the require.
            val sent = connection.bulkTransfer(endpoint, bytes, bytes.size, 5_000)
            require(sent == bytes.size) { "No se pudo enviar el comprobante completo a la impresora" }
        } finally {
            connection.releaseInterface(iface)
            connection.close()
        }
    }

    /**
     * A vendor or product id of 0 acts as a wildcard; with both 0 the first attached USB device is
     * chosen.
     */
    private fun findUsb(usb: UsbManager, config: PrinterDeviceConfig): UsbDevice? = usb.deviceList.values.firstOrNull { device ->
        (config.usbVendorId == 0 || device.vendorId == config.usbVendorId) &&
            (config.usbProductId == 0 || device.productId == config.usbProductId)
    }

    /**
     * Registers a one-off receiver for a unique action and asks UsbManager to broadcast the user's
     * choice to it.
     */
    private suspend fun requestUsbPermission(usb: UsbManager, device: UsbDevice) = suspendCancellableCoroutine<Unit> { continuation ->
        val action = "com.oblavan.app.USB_PERMISSION.${System.nanoTime()}"
        val receiver = UsbPermissionReceiver(action, continuation, this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, IntentFilter(action))
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // setPackage makes the broadcast explicit to this app, and FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        usb.requestPermission(device, PendingIntent.getBroadcast(context, 0, Intent(action).setPackage(context.packageName), flags))
        // Cancellation unregisters the receiver; runCatching absorbs the error if it was already
        // unregistered.
        continuation.invokeOnCancellation { runCatching { context.unregisterReceiver(receiver) } }
    }

    /**
     * Produces the kitchen ticket; when previousOrder is given, each line is marked by comparing
     * it with the earlier version of the order.
     */
    private fun buildOrderTicket(
        order: RestaurantOrder,
        restaurant: RestaurantProfile,
        logo: Bitmap?,
        config: PrinterDeviceConfig,
        previousOrder: RestaurantOrder? = null
    ): ByteArray {
        val out = ByteArrayOutputStream()
        // Branches are tested in order, so a MODIFIED order gets the updated title whatever its
        // channel.
        val title = when {
            order.lastAction == "MODIFIED" -> "COMANDA ACTUALIZADA"
            // Reservation sequences are padded to three digits and the next channel's to two, e.g.
            // 7 becomes 007 or 07.
            order.salesChannel == SalesChannel.RESERVATION -> "COMANDA RESERVACION PEDIDO #${order.channelSequence.toString().padStart(3, '0')}"
            order.salesChannel == SalesChannel.PEDIDOS_YA -> "COMANDA PEDIDOS YA #${order.channelSequence.toString().padStart(2, '0')}"
            order.salesChannel == SalesChannel.WHATSAPP_AI && order.whatsappFulfillment == WhatsAppFulfillmentType.DELIVERY -> "COMANDA PEDIDO DELIVERY"
            order.salesChannel == SalesChannel.WHATSAPP_AI -> "COMANDA RETIRO LOCAL"
            else -> "COMANDA COCINA"
        }
        restaurantHeader(out, restaurant, logo, title, config)
        // ESC E 1 turns emphasis on for the order number, and ESC E 0 below turns it off.
        esc(out, 0x1B, 0x45, 1)
        // A sequence of 0 or less prints as 001 because it is raised to at least 1 before padding.
        text(out, "Pedido #${order.dailySequence.coerceAtLeast(1).toString().padStart(3, '0')}\n")
        esc(out, 0x1B, 0x45, 0)
        when {
            order.salesChannel == SalesChannel.RESERVATION -> {
                text(out, "*** RESERVACION #${order.channelSequence.toString().padStart(3, '0')} ***\n")
                text(out, "Cliente: ${order.customerName}\n")
                text(out, "Registrada por: ${order.waiterName}\n")
            }
            order.salesChannel == SalesChannel.PEDIDOS_YA -> {
                text(out, "*** PEDIDOS YA #${order.channelSequence.toString().padStart(2, '0')} ***\n")
                text(out, "Cliente: ${order.customerName.ifBlank { "Consumidor Final" }}\n")
                text(out, "Registrado por: ${order.waiterName}\n")
            }
            order.salesChannel == SalesChannel.WHATSAPP_AI -> {
                text(out, "*** PEDIDO WHATSAPP IA #${order.channelSequence.toString().padStart(3, '0')} ***\n")
                text(out, "${if (order.whatsappFulfillment == WhatsAppFulfillmentType.DELIVERY) "DELIVERY" else "RETIRO EN LOCAL"} | ${order.customerName}\n")
                if (order.customerPhone.isNotBlank()) text(out, "Telefono: ${order.customerPhone}\n")
                if (order.whatsappFulfillment == WhatsAppFulfillmentType.DELIVERY && order.customerAddress.isNotBlank()) {
                    text(out, "Direccion: ${order.customerAddress}\n")
                }
            }
            else -> text(out, "Mesa ${order.tableNumber} | Mesero: ${order.waiterName}\n")
        }
        text(out, "Hora: ${ticketDate(order.createdAt)}\n")
        text(out, separator(config))
        // ESC a 0 left-aligns the item list after the centred header.
        esc(out, 0x1B, 0x61, 0)
        // Previous items are indexed by itemKey; if two previous lines share a key, the last one
        // wins. Lines present only in previousOrder produce no output.
        val previousByKey = previousOrder?.items.orEmpty().associateBy { itemKey(it) }
        order.items.forEach { item ->
            val previous = previousByKey[itemKey(item)]
            when {
                // A key that did not exist before prints the whole line as added.
                previousOrder != null && previous == null -> {
                    text(out, "${item.qty} x ${item.name} (Agregado)\n")
                }
                // A renamed line, a price change of at least 0.001, or a lower quantity prints the
                // full line as modified.
                previousOrder != null && previous != null && (
                    item.name != previous.name ||
                    kotlin.math.abs(item.unitPrice - previous.unitPrice) >= 0.001 ||
                    item.qty < previous.qty
                ) -> {
                    text(out, "${item.qty} x ${item.name} (Modificado)\n")
                }
                // A higher quantity is split into the old amount and the increase, e.g. 2 before
                // and 5 now prints "2 x" and then "3 x ... (Agregado)".
                previousOrder != null && previous != null && item.qty > previous.qty -> {
                    text(out, "${previous.qty} x ${item.name}\n")
                    text(out, "${item.qty - previous.qty} x ${item.name} (Agregado)\n")
                }
                // Without a previous order the line's own change fields are used: qty 5 with
                // changedQty 3 prints 2 plain and 3 added; changedQty 5 prints only the added
                // line; a changedQty outside 1..qty falls through to a plain line.
                previousOrder == null && item.changeLabel == "Agregado" && item.changedQty in 1..item.qty -> {
                    val existing = item.qty - item.changedQty
                    if (existing > 0) text(out, "$existing x ${item.name}\n")
                    text(out, "${item.changedQty} x ${item.name} (Agregado)\n")
                }
                previousOrder == null && item.changeLabel == "Modificado" -> {
                    text(out, "${item.qty} x ${item.name} (Modificado)\n")
                }
                else -> text(out, "${item.qty} x ${item.name}\n")
            }
        }
        text(out, separator(config))
        if (order.notes.isNotBlank()) {
            esc(out, 0x1B, 0x45, 1)
            text(out, "OBSERVACIONES:\n")
            esc(out, 0x1B, 0x45, 0)
            text(out, "${order.notes}\n")
        }
        // ESC a 2 right-aligns the footer.
        esc(out, 0x1B, 0x61, 2)
        // The bundled footer logo is decoded for every ticket but drawn only on 80 mm paper,
        // capped at 112 by 44 dots.
        BitmapFactory.decodeResource(context.resources, com.oblavan.app.R.drawable.logo_mirestaurante)?.let { commercialLogo ->
            if (config.paperWidth == PrinterPaperWidth.MM80) {
                rasterLogo(out, commercialLogo, config.paperWidth, maxWidthOverride = 112, maxHeight = 44)
            }
        }
        text(out, "ticketera.example\n\n")
        finishTicket(out, config)
        return out.toByteArray()
    }

    /**
     * Lines are matched by product id, or by trimmed lower-case name when the id is blank.
     */
    private fun itemKey(item: OrderLine): String {
        return item.productId.ifBlank { item.name.trim().lowercase(Locale.getDefault()) }
    }

    /**
     * Produces the payment receipt with customer data, payment split, item lines and tax
     * breakdown.
     */
    internal fun buildReceiptTicket(
        order: RestaurantOrder,
        restaurant: RestaurantProfile,
        logo: Bitmap?,
        config: PrinterDeviceConfig
    ): ByteArray {
        val out = ByteArrayOutputStream()
        restaurantHeader(out, restaurant, logo, "RECIBO DE COBRO", config)
        esc(out, 0x1B, 0x61, 0)
        text(out, "Pedido #${order.dailySequence.coerceAtLeast(1).toString().padStart(3, '0')}\n")
        // An unset paid time (0 or less) falls back to the current time.
        text(out, "Fecha: ${ticketDate(order.paidAt.takeIf { it > 0 } ?: System.currentTimeMillis())}\n")
        if (order.salesChannel == SalesChannel.PEDIDOS_YA) {
            text(out, "Canal: PEDIDOS YA · PEDIDO ${order.channelSequence.toString().padStart(2, '0')}\n")
        }
        if (order.salesChannel == SalesChannel.WHATSAPP_AI) {
            text(out, "*** PEDIDO WHATSAPP IA #${order.channelSequence.toString().padStart(3, '0')} ***\n")
            text(out, "Modalidad: ${if (order.whatsappFulfillment == WhatsAppFulfillmentType.DELIVERY) "DELIVERY" else "RETIRO EN LOCAL"}\n")
            if (order.customerName.isNotBlank()) text(out, "Cliente: ${order.customerName}\n")
            if (order.customerPhone.isNotBlank()) text(out, "Telefono: ${order.customerPhone}\n")
            if (order.whatsappFulfillment == WhatsAppFulfillmentType.DELIVERY && order.customerAddress.isNotBlank()) {
                text(out, "Direccion: ${order.customerAddress}\n")
            }
        } else if (order.salesChannel == SalesChannel.RESERVATION) {
            text(out, "Canal: VENTA RESERVACION #${order.channelSequence.toString().padStart(3, '0')}\n")
        } else {
            text(out, "Mesa: ${order.tableNumber}\n")
        }
        text(out, "Atendido por: ${order.waiterName.ifBlank { "Administrador" }}\n")
        text(out, "Cliente: ${order.customerName.ifBlank { "Consumidor Final" }}\n")
        // Blank customer fields print fixed placeholder values instead of empty labels.
        text(out, "Identificacion: ${order.customerTaxId.ifBlank { "9999999999999" }}\n")
        text(out, "Direccion: ${order.customerAddress.ifBlank { "000000" }}\n")
        text(out, "Celular: ${order.customerPhone.ifBlank { "000000" }}\n")
        val payments = order.paymentEntries()
        text(out, "Pago: ${paymentLabel(order.effectivePaymentMethod())}\n")
        // A per-method breakdown is printed only when more than one distinct method was used; only
        // cash, transfer and card are listed, and sums of 0 or less are skipped.
        if (payments.map { it.paymentMethod }.distinct().size > 1) {
            listOf(PaymentMethod.CASH, PaymentMethod.TRANSFER, PaymentMethod.CARD).forEach { method ->
                payments.filter { it.paymentMethod == method }.sumOf { it.total }.takeIf { it > 0 }?.let { amount ->
                    text(out, "  ${paymentLabel(method)}: ${money(amount)}\n")
                }
            }
        }
        text(out, separator(config))
        order.items.forEach { item ->
            text(out, "${item.qty} x ${item.name}\n")
            text(out, "  ${money(item.unitPrice)} c/u     ${money(item.subtotal)}\n")
        }
        text(out, separator(config))
        // The total is treated as tax-inclusive at 15 %, e.g. 11.50 gives 10.00 without tax and
        // 1.50 tax.
        val subtotalWithoutTax = order.total / 1.15
        val tax = order.total - subtotalWithoutTax
        text(out, "SUBTOTAL SIN IVA: ${money(subtotalWithoutTax)}\n")
        text(out, "IVA 15%: ${money(tax)}\n")
        esc(out, 0x1B, 0x45, 1)
        text(out, "TOTAL: ${money(order.total)}\n")
        esc(out, 0x1B, 0x45, 0)
        // Received cash and change are summed over every cash entry and printed only if there is
        // at least one.
        payments.filter { it.paymentMethod == PaymentMethod.CASH }.takeIf { it.isNotEmpty() }?.let { cash ->
            text(out, "EFECTIVO RECIBIDO: ${money(cash.sumOf { it.amountReceived })}\n")
            text(out, "SUELTO EFECTIVO: ${money(cash.sumOf { it.changeDue })}\n")
        }
        if (order.notes.isNotBlank()) text(out, "Observaciones: ${order.notes}\n")
        // ESC a 1 centres the closing lines.
        esc(out, 0x1B, 0x61, 1)
        text(out, "\nGracias por su compra\n")
        text(out, "Comprobante interno; no sustituye\nfactura electronica SRI\n")
        text(out, "Gestionado con ticketera.example\n\n")
        finishTicket(out, config)
        return out.toByteArray()
    }

    /**
     * Prints an internal note with fixed labels and a fixed-width dashed line instead of the
     * paper-width separator.
     */
    private fun buildNoteTicket(
        note: AdminNote,
        restaurant: RestaurantProfile,
        logo: Bitmap?,
        config: PrinterDeviceConfig
    ): ByteArray {
        val out = ByteArrayOutputStream()
        restaurantHeader(out, restaurant, logo, "NOTA INTERNA", config)
        esc(out, 0x1B, 0x61, 0)
        text(out, "${note.type}: ${note.subject}\nEstado: ${note.status}\nCantidad: ${note.quantity}\nDe: ${note.sentByName}\n")
        text(out, "------------------------------\n${note.comment}\n\n")
        finishTicket(out, config)
        return out.toByteArray()
    }

    /**
     * Prints the daily closure figures exactly as stored in the closure; nothing is recomputed
     * here.
     */
    internal fun buildCashClosureTicket(closure: DailyClosure, restaurant: RestaurantProfile, logo: Bitmap?, config: PrinterDeviceConfig): ByteArray {
        val out = ByteArrayOutputStream()
        restaurantHeader(out, restaurant, logo, "CIERRE DE CAJA", config)
        esc(out, 0x1B, 0x61, 0)
        text(out, "------------------------------\n")
        text(out, "Base inicial: ${money(closure.openingAmount)}\n")
        text(out, "Efectivo: ${money(closure.cashSales)}\n")
        text(out, "Transferencias: ${money(closure.transferSales)}\n")
        text(out, "Tarjetas: ${money(closure.cardSales)}\n")
        text(out, "Ventas mesas: ${money(closure.tableSales)}\n")
        text(out, "Ventas Delivery: ${money(closure.deliverySales)}\n")
        text(out, "Ventas PEDIDOS YA: ${money(closure.pedidosYaSales)}\n")
        text(out, "TOTAL VENTAS: ${money(closure.totalSales)}\n")
        text(out, "GASTOS: ${money(closure.expenseTotal)}\n")
        text(out, "RESULTADO NETO: ${money(closure.netResult)}\n")
        text(out, "Efectivo esperado: ${money(closure.expectedCash)}\n")
        text(out, "Pendiente al cierre: ${money(closure.pendingAtClose)}\n")
        text(out, "Operaciones: ${closure.paidOrders}\n")
        text(out, "Pedidos Delivery: ${closure.deliveryOrders}\n")
        text(out, "Cerrado por: ${closure.closedByName}\n\n")
        finishTicket(out, config)
        return out.toByteArray()
    }

    /**
     * Prints the config name and paper width so the user can confirm which printer answered.
     */
    private fun buildTestTicket(config: PrinterDeviceConfig, restaurant: RestaurantProfile, logo: Bitmap?): ByteArray {
        val out = ByteArrayOutputStream()
        restaurantHeader(out, restaurant, logo, "PRUEBA DE IMPRESORA", config)
        text(out, "CONEXION CORRECTA\n${config.name}\nPapel ${config.paperWidth.millimeters} mm\n\nticketera.example\n")
        finishTicket(out, config)
        return out.toByteArray()
    }

    /**
     * Every ticket starts here: printer reset, centred logo and restaurant data, then the title
     * and a separator.
     */
    private fun restaurantHeader(out: ByteArrayOutputStream, restaurant: RestaurantProfile, logo: Bitmap?, title: String, config: PrinterDeviceConfig) {
        // ESC @ resets the printer, so styles left from a previous ticket do not carry over.
        esc(out, 0x1B, 0x40)
        esc(out, 0x1B, 0x61, 1)
        // Logos are rasterised only for 80 mm paper.
        if (config.paperWidth == PrinterPaperWidth.MM80 && logo != null) rasterLogo(out, logo, config.paperWidth)
        esc(out, 0x1B, 0x45, 1)
        text(out, "${restaurant.name.ifBlank { "ticketera.example" }}\n")
        esc(out, 0x1B, 0x45, 0)
        if (restaurant.address.isNotBlank()) text(out, "${restaurant.address}\n")
        if (restaurant.phone.isNotBlank()) text(out, "Tel: ${restaurant.phone}\n")
        text(out, "$title\n")
        text(out, separator(config))
    }

    /**
     * Three line feeds move the last text past the cutter before the cut.
     */
    private fun finishTicket(out: ByteArrayOutputStream, config: PrinterDeviceConfig) {
        text(out, "\n\n\n")
        // GS V with function 65 feeds and cuts; it is sent only on 80 mm paper.
        if (config.paperWidth == PrinterPaperWidth.MM80) esc(out, 0x1D, 0x56, 65, 16)
    }

    /**
     * Converts a bitmap to a GS v 0 raster image, one bit per dot, leftmost pixel in the high bit.
     */
    private fun rasterLogo(out: ByteArrayOutputStream, source: Bitmap, paper: PrinterPaperWidth, maxWidthOverride: Int? = null, maxHeight: Int = 240) {
        // Default maximum widths are 384 dots for 58 mm and 576 dots for 80 mm paper.
        val maxWidth = maxWidthOverride ?: if (paper == PrinterPaperWidth.MM58) 384 else 576
        val width = source.width.coerceAtMost(maxWidth).coerceAtLeast(1)
        // Height follows the width scale and is clamped, e.g. an 800×400 logo on 80 mm becomes 576
        // wide and 288 high, then clamped to 240.
        val height = ((source.height.toDouble() * width / source.width.coerceAtLeast(1)).toInt()).coerceIn(1, maxHeight)
        val bitmap = if (source.width == width && source.height == height) source else Bitmap.createScaledBitmap(source, width, height, true)
        // Rows are padded to whole bytes, e.g. 100 dots need 13 bytes with the last 4 bits left
        // blank.
        val bytesPerRow = (width + 7) / 8
        // GS v 0 in normal mode, followed by width in bytes and height in dots, each as a low byte
        // then a high byte.
        esc(out, 0x1D, 0x76, 0x30, 0, bytesPerRow and 0xFF, bytesPerRow shr 8, height and 0xFF, height shr 8)
        for (y in 0 until height) for (xByte in 0 until bytesPerRow) {
            var value = 0
            for (bit in 0..7) {
                val x = xByte * 8 + bit
                if (x < width) {
                    val pixel = bitmap.getPixel(x, y)
                    val alpha = (pixel ushr 24) and 0xFF
                    // Luminance uses 299/587/114 weights in thousandths on the red, green and blue
                    // channels.
                    val luminance = if (alpha < 80) 255 else ((((pixel ushr 16) and 0xFF) * 299 + ((pixel ushr 8) and 0xFF) * 587 + (pixel and 0xFF) * 114) / 1000)
                    // Los píxeles casi transparentes cuentan como blanco; los de luminancia menor a 150 se imprimen.
                    if (luminance < 150) value = value or (1 shl (7 - bit))
                }
            }
            // One byte per eight dots is written straight after the header, row by row.
            out.write(value)
        }
        text(out, "\n")
        // Only the scaled copy is recycled; the caller's bitmap is left intact.
        if (bitmap !== source) bitmap.recycle()
    }

    /**
     * The dashed line spans the paper width's column count.
     */
    private fun separator(config: PrinterDeviceConfig) = "-".repeat(config.paperWidth.columns) + "\n"

    /**
     * Decoding may read files or streams, so it is done on the IO dispatcher.
     */
    private suspend fun loadLogo(source: String): Bitmap? = withContext(Dispatchers.IO) {
        decodeLogo(source, this@EscPosPrinterManager)
    }

    private fun paymentLabel(method: PaymentMethod) = when (method) {
        PaymentMethod.CASH -> "Efectivo"
        PaymentMethod.TRANSFER -> "Transferencia"
        PaymentMethod.CARD -> "Tarjeta"
        PaymentMethod.MIXED -> "Mixto"
        PaymentMethod.PEDIDOS_YA -> "Pedidos Ya"
        PaymentMethod.UNPAID -> "Pendiente"
    }
    /**
     * A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe, between
     * parallel ticket builds.
     */
    private fun ticketDate(value: Long) = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(value))
    /**
     * Locale.US keeps a dot as decimal separator, e.g. 3.5 prints as $3.50.
     */
    private fun money(value: Double) = "$" + String.format(Locale.US, "%.2f", value)
    /**
     * Throws only when every result failed, rethrowing the first failure; the message is used only
     * if no exception is found.
     */
    private fun checkResults(results: List<Result<Unit>>, message: String) {
        if (results.any { it.isSuccess }) return
        throw results.mapNotNull { it.exceptionOrNull() }.firstOrNull() ?: IllegalStateException(message)
    }

    /**
     * Text is encoded in code page 850; characters that the code page lacks become the charset's
     * replacement byte.
     */
    private fun text(out: ByteArrayOutputStream, value: String) { out.write(value.toByteArray(Charset.forName("CP850"))) }
    /**
     * Each Int contributes only its low eight bits to the stream.
     */
    private fun esc(out: ByteArrayOutputStream, vararg bytes: Int) { bytes.forEach(out::write) }

    companion object {
        /**
         * Ends a pairing wait once: cancels the timeout, unregisters the receiver and resumes with
         * success or the given error.
         */
        internal fun finishPairing(
            finished: AtomicBoolean,
            handler: Handler,
            manager: EscPosPrinterManager,
            cont: CancellableContinuation<Unit>,
            receiverRef: Ref.ObjectRef<BroadcastReceiver?>,
            error: Throwable? = null
        ) {
            // Whichever of receiver, timeout or createBond failure arrives first wins; later calls
            // return here.
            if (!finished.compareAndSet(false, true)) return
            handler.removeCallbacksAndMessages(null)
            receiverRef.element?.let { runCatching { manager.context.unregisterReceiver(it) } }
            // A cancelled continuation is not resumed; a null error resumes with Unit.
            if (cont.isActive) error?.let { cont.resumeWithException(it) } ?: cont.resume(Unit)
        }

        /**
         * Stops NSD discovery and returns the resolved printers; it has no one-shot flag, so
         * repeat calls rely on the isActive check.
         */
        internal fun finishNsdDiscovery(
            listener: Ref.ObjectRef<NsdManager.DiscoveryListener?>,
            manager: EscPosPrinterManager,
            cont: CancellableContinuation<List<DiscoveredPrinter>>,
            found: ConcurrentHashMap<String, DiscoveredPrinter>,
            nsd: NsdManager
        ) {
            // stopServiceDiscovery can throw if the listener is not registered, so the failure is
            // absorbed.
            listener.element?.let { runCatching { nsd.stopServiceDiscovery(it) } }
            if (cont.isActive) cont.resume(found.values.toList())
        }
    }
}

/**
 * Ends a Bluetooth search once: stops the timeout, cancels any running discovery, unregisters the
 * receiver and resumes with bonded plus discovered devices.
 */
internal fun finishBluetoothDiscovery(
    finished: AtomicBoolean,
    handler: Handler,
    manager: EscPosPrinterManager,
    cont: CancellableContinuation<List<DiscoveredPrinter>>,
    found: LinkedHashMap<String, DiscoveredPrinter>,
    adapter: BluetoothAdapter,
    receiver: Ref.ObjectRef<BroadcastReceiver?>,
) {
    if (!finished.compareAndSet(false, true)) return
    handler.removeCallbacksAndMessages(null)
    // isDiscovering and cancelDiscovery can throw without permission, so the call is wrapped.
    runCatching { if (adapter.isDiscovering) adapter.cancelDiscovery() }
    receiver.element?.let { runCatching { manager.context.unregisterReceiver(it) } }
    if (cont.isActive) cont.resume(found.values.toList())
}
