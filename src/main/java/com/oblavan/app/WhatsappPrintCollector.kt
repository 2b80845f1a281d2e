package com.oblavan.app

import androidx.lifecycle.viewModelScope
import com.oblavan.app.data.AppConfig
import com.oblavan.app.model.PrinterSettings
import com.oblavan.app.model.PrinterTarget
import com.oblavan.app.model.RestaurantOrder
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class WhatsappPrintCollector(private val model: MainViewModel) :
    FlowCollector<Pair<Boolean, Pair<List<RestaurantOrder>, PrinterSettings>>> {
    override suspend fun emit(
        value: Pair<Boolean, Pair<List<RestaurantOrder>, PrinterSettings>>
    ) {
        val (enabled, work) = value
        // Nothing prints unless enabled, outside demo mode, with a kitchen printer enabled. At
        // most four orders start per emission.
        if (enabled && !AppConfig.demoMode &&
            work.second.enabledFor(PrinterTarget.KITCHEN).isNotEmpty()
        ) work.first.take(4).forEach { order ->
            if (model.whatsappPrintJobs.add(order.id)) {
                model.viewModelScope.launch {
                    try {
                        model.processWhatsappPrint(order, work.second)
                    } finally {
                        // The id is released even on failure or cancellation, so a later emission
                        // can retry.
                        model.whatsappPrintJobs.remove(order.id)
                    }
                }
            }
        }
    }
}
