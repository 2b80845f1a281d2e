package com.oblavan.app.model

/**
 * Definición de un PLAN: banderas de funciones y límites.
 */
data class PlanDefinition(
    val id: SubscriptionPlan = SubscriptionPlan.BASIC,
    val displayName: String = "Standard",
    val monthlyPrice: Double = 9.99,
    val maxUsers: Int = 4,
    val maxTables: Int = 10,

    // --- Features conmutables ---
    val deliveryEnabled: Boolean = false,          // pedidos delivery
    val pedidosYaEnabled: Boolean = false,         // tipo PEDIDOS_YA
    val wifiPrintingEnabled: Boolean = false,      // imprimir por WiFi
    val driveBackupEnabled: Boolean = false,       // respaldo en Google Drive
    val sriInvoicingEnabled: Boolean = false,      // facturación SRI
    val payPhoneTapEnabled: Boolean = false,       // cobro por tap PayPhone
    val whatsappAiEnabled: Boolean = false,        // WhatsApp con IA
    val menuEditingEnabled: Boolean = true,        // editar menú
    val internalChatEnabled: Boolean = false,      // chat interno
    val userManagementEnabled: Boolean = true,     // gestión de usuarios del negocio
    val customerManagementEnabled: Boolean = true, // gestión de clientes
    val printingEnabled: Boolean = true,           // imprimir
    val extendedReportsEnabled: Boolean = true,    // reportes extendidos

    val active: Boolean = true,
)
