package com.oblavan.app

import android.app.Activity
import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.oblavan.app.data.AppConfig
import com.oblavan.app.data.GooglePlayBillingManager
import com.oblavan.app.data.GooglePlayPurchase
import com.oblavan.app.data.RestaurantRepository
import com.oblavan.app.data.SubscriptionRepository
import com.oblavan.app.data.TenantStore
import com.oblavan.app.model.DailyClosure
import com.oblavan.app.model.DeliveryStatus
import com.oblavan.app.model.LicenseStatus
import com.oblavan.app.model.SubscriptionPlan
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.util.ReportGenerator
import kotlinx.coroutines.flow.MutableStateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val repo: RestaurantRepository
    private val reports: ReportGenerator
    private val tenantStore: TenantStore
    private val subscriptions: SubscriptionRepository
    private val playBilling: GooglePlayBillingManager

    private val _session = MutableStateFlow<UserProfile?>(null)
    private val _message = MutableStateFlow("")
    private val _lastPdf = MutableStateFlow<Uri?>(null)

    fun updateRestaurantLicense(
        restaurantId: String,
        plan: SubscriptionPlan,
        status: LicenseStatus,
        enabled: Boolean,
        days: Int,
        manualControl: Boolean,
        recordPayment: Boolean,
        amount: Double,
        reference: String
    ) = launchAction {
        subscriptions.updateLicense(
            restaurantId,
            plan,
            status,
            enabled,
            days,
            manualControl,
            recordPayment,
            amount,
            reference
        )
        // manualControl is checked first, so when it is false the message says control went back
        // to Google Play whatever the value of enabled.
        when {
            manualControl && enabled -> "Servicio activado manualmente"
            manualControl -> "Servicio suspendido manualmente"
            else -> "Control de licencia devuelto a Google Play"
        }
    }

    fun grantComplimentaryAccess(restaurantId: String, plan: SubscriptionPlan, days: Int) =
        launchAction {
            subscriptions.grantComplimentaryAccess(restaurantId, plan, days)
            "Servicio habilitado sin costo por $days días"
        }

    fun activateDemoAccess(restaurantId: String) = launchAction {
        subscriptions.activateDemoAccess(restaurantId)
        "Cuenta Demo activada por 6 horas"
    }

    fun startGooglePlayPurchase(activity: Activity?, plan: SubscriptionPlan) {
        // A null session also fails this check, so signed-out users get the admin-only message.
        if (_session.value?.role != UserRole.ADMIN) {
            _message.value = "Solo el administrador del restaurante puede contratar un plan"
            return
        }
        // With no current tenant the id becomes empty and is rejected by the blank check below.
        val restaurantId = tenantStore.current()?.restaurantId ?: ""
        if (activity == null || restaurantId.isBlank()) {
            _message.value =
                "No se pudo abrir Google Play. Inicia sesión nuevamente e inténtalo"
            return
        }
        // Only a non-null result is shown as a message; a null return leaves the message
        // unchanged.
        playBilling.launchPurchase(activity, plan, restaurantId)?.let { error ->
            _message.value = error
        }
    }

    fun syncGooglePlayPurchases() {
        if (_session.value?.role == UserRole.ADMIN) {
            // Non-admin sessions skip the sync without setting any message.
            playBilling.syncOwnedPurchases(false)
        }
    }

    private fun verifyGooglePlayPurchase(purchase: GooglePlayPurchase) = launchAction {
        val result = subscriptions.verifyGooglePlayPurchase(purchase)
        // Only a Boolean true counts as an override; a missing key or any other value falls
        // through to the normal activation message.
        if (result["manualOverride"] == true) {
            "Compra verificada; el Super Admin mantiene el control manual de esta licencia"
        } else {
            // planDisplayName is preferred when non-blank, then plan; if both are missing or blank
            // the message omits the plan name.
            val planName =
                result["planDisplayName"]?.toString()?.takeIf { it.isNotBlank() }
                    ?: result["plan"]?.toString().orEmpty()
            if (planName.isBlank()) {
                "Suscripción verificada y activada por Google Play"
            } else {
                "Suscripción $planName verificada y activada por Google Play"
            }
        }
    }

    fun exportSales(period: String) = launchAction {
        // The daily report is always allowed, matched case-insensitively; other periods need
        // extendedReportsEnabled.
        require(activePlan().extendedReportsEnabled || period.equals("daily", ignoreCase = true)) {
            "La versión Free incluye únicamente el reporte del día"
        }
        val (from, to, label) = rangeFor(period)
        val uri =
            reports.salesPdf(
                label,
                repo.salesSummary(from, to, true),
                repo.bestSellingProducts(from, to)
            )
        _lastPdf.value = uri
        if (queueDriveReport(uri)) {
            "PDF descargado y listo para visualizar. Después puedes copiarlo a Drive."
        } else {
            "PDF descargado; abriendo el visor"
        }
    }

    fun exportClosurePdf(closure: DailyClosure) = launchAction {
        val uri = reports.closurePdf(closure)
        _lastPdf.value = uri
        if (queueDriveReport(uri)) {
            "PDF de cierre descargado y listo para visualizar. Después puedes copiarlo a Drive."
        } else {
            "PDF de cierre descargado; abriendo el visor"
        }
    }

    fun exportClosureExcel(closure: DailyClosure) = launchAction {
        // The Excel export does not replace _lastPdf.
        val uri = reports.closureExcel(closure)
        if (queueDriveReport(uri)) {
            "Excel de cierre guardado. Confirma para copiarlo a Drive."
        } else {
            "Excel de cierre guardado en Descargas/MiRestaurante"
        }
    }

    fun exportDelivery(allRestaurant: Boolean = false) = launchAction {
        // Throws if there is no signed-in session.
        val user = requireNotNull(_session.value)
        val (from, to, _) = rangeFor("daily")
        val rows =
            deliveries.value
                .filter {
                    // Delivered rows are dated by deliveredAt and the others by assignedAt;
                    // cancelled rows are always excluded. Both range ends are inclusive.
                    when (it.status) {
                        DeliveryStatus.DELIVERED ->
                            it.deliveredAt in from..to
                        DeliveryStatus.CANCELLED -> false
                        else -> it.assignedAt in from..to
                    }
                }
                .let { list ->
                    if (allRestaurant) list else list.filter { it.assignedUid == user.uid }
                }
        val uri = reports.deliveryPdf(user.displayName, rows, allRestaurant)
        _lastPdf.value = uri
        // Because of short-circuiting, queueDriveReport runs only for whole-restaurant reports
        // requested by an admin.
        if (allRestaurant && user.role == UserRole.ADMIN && queueDriveReport(uri)) {
            "Reporte Delivery descargado y listo para visualizar. Después puedes copiarlo a Drive."
        } else {
            "Reporte Delivery descargado; abriendo el visor"
        }
    }

    fun requestDriveDataBackup() {
        // Demo mode or a non-admin session gets the production-only message before the plan is
        // checked.
        if (!AppConfig.demoMode && _session.value?.role == UserRole.ADMIN) {
            if (!activePlan().driveBackupEnabled) {
                _message.value = "El respaldo en Drive está disponible en el plan Premium"
                return
            }
            queueDriveDataBackup()
        } else {
            _message.value = "Drive está disponible para el Administrador en modo producción"
        }
    }

}
