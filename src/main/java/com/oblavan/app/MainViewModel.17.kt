package com.oblavan.app

import android.app.Application
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import com.oblavan.app.model.BestSellingProductsReport
import com.oblavan.app.model.DailyClosure
import com.oblavan.app.model.SalesSummary
import com.oblavan.app.service.DeliveryLocationService
import java.time.DayOfWeek
import java.time.ZoneId
import java.time.ZonedDateTime

class MainViewModel(app: Application) : AndroidViewModel(app) {
    fun completeDriveAuthorization(accessToken: String) {
        // Take the pending work and clear it before launching, so a repeated completion call finds
        // nothing and returns without uploading twice.
        val work = pendingDriveWork ?: return
        val report = pendingDriveReport
        clearPendingDriveWork()
        launchAction {
            val profile = requireNotNull(_session.value)
            val result = when (work) {
                DriveWork.DATA_BACKUP -> driveBackup.backupRestaurantData(profile, accessToken)
                DriveWork.REPORT_UPLOAD -> driveBackup.backupReport(
                    profile,
                    requireNotNull(report) { "No se encontró el reporte pendiente" },
                    accessToken
                )
            }
            _driveLinked.value = true
            if (result.hiddenAppData) {
                "Respaldo de datos guardado en Drive"
            } else {
                "${result.fileName} guardado en la carpeta del restaurante en Drive"
            }
        }
    }

    fun cancelDriveAuthorization() {
        clearPendingDriveWork()
        _message.value =
            "El archivo local se conservó; la copia en Drive quedó pendiente"
    }

    fun driveAuthorizationFailed(reason: String) {
        clearPendingDriveWork()
        _message.value = userFacingMessage(
            IllegalStateException(reason.ifBlank { "No se pudo autorizar Google Drive" })
        )
    }
    fun salesSummary(period: String): SalesSummary {
        val (start, end, _) = rangeFor(period)
        return repo.salesSummary(start, end, true)
    }
    fun closuresFor(period: String): List<DailyClosure> {
        val (start, end, _) = rangeFor(period)
        // Both bounds are inclusive; results go oldest first.
        return closures.value.filter { it.closedAt in start..end }.sortedBy { it.closedAt }
    }
    fun bestSellingProducts(period: String): BestSellingProductsReport {
        val (start, end, _) = rangeFor(period)
        return repo.bestSellingProducts(start, end)
    }
    fun cashSummary(): SalesSummary {
        val state = cashRegister.value
        // A zero or negative openedAt becomes 1 before it is used as the range start.
        return if (!state.isOpen) SalesSummary() else repo.salesSummary(state.openedAt.coerceAtLeast(1L), System.currentTimeMillis())
    }

    private fun rangeFor(period: String): Triple<Long, Long, String> {
        val zone = ZoneId.systemDefault()
        val now = ZonedDateTime.now(zone)
        // Periods start at local midnight: "weekly" on this ISO week's Monday (a Sunday the 14th
        // gives Monday the 8th), "monthly" on day 1, "annual" on January 1. Any other string means
        // today. Matching ignores case.
        val start = when (period.lowercase()) { "weekly" -> now.with(DayOfWeek.MONDAY).toLocalDate().atStartOfDay(zone); "monthly" -> now.withDayOfMonth(1).toLocalDate().atStartOfDay(zone); "annual" -> now.withDayOfYear(1).toLocalDate().atStartOfDay(zone); else -> now.toLocalDate().atStartOfDay(zone) }
        val label = when (period.lowercase()) { "weekly" -> "Ventas semanales"; "monthly" -> "Ventas mensuales"; "annual" -> "Ventas anuales"; else -> "Ventas del día" }
        // The range always ends at now, not at the period's end.
        return Triple(start.toInstant().toEpochMilli(), now.toInstant().toEpochMilli(), label)
    }

    private fun startDeliveryTracking(assignmentId: String) {
        val intent = Intent(getApplication(), DeliveryLocationService::class.java).putExtra("assignmentId", assignmentId)
        // On API 26+ the service must call startForeground soon after it starts.
        ContextCompat.startForegroundService(getApplication(), intent)
    }

    private enum class DriveWork { DATA_BACKUP, REPORT_UPLOAD }
}
