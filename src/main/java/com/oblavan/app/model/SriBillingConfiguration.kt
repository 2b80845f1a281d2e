/*
 * Holds a billing configuration as an immutable data class. Every field has a default, so a
 * no-argument instance can be built and then changed field by field through the generated copy
 * function.
 */
package com.oblavan.app.model

/**
 * A default instance has environment TEST and status NOT_CONFIGURED. Establishment code and
 * emission point are both 001, the next sequence is 1, and every boolean flag is false.
 */
data class SriBillingConfiguration(
    val ruc: String = "",
    val legalName: String = "",
    val tradeName: String = "",
    val headOfficeAddress: String = "",
    val establishmentAddress: String = "",
    val billingEmail: String = "",
    val establishmentCode: String = "001",
    val emissionPoint: String = "001",
    val nextSequence: Int = 1,
    val accountingRequired: Boolean = false,
    val rimpeTaxpayer: Boolean = false,
    val specialTaxpayerResolution: String = "",
    val withholdingAgentResolution: String = "",
    val environment: SriEnvironment = SriEnvironment.TEST,
    val status: SriConfigurationStatus = SriConfigurationStatus.NOT_CONFIGURED,
    val certificateConfigured: Boolean = false,
    val certificateFileName: String = "",
    val certificateFingerprint: String = "",
    val certificateSubject: String = "",
    val certificateExpiresAt: Long = 0L,
    val testApprovedAt: Long = 0L,
    val productionEnabled: Boolean = false,
    val updatedAt: Long = 0L
)
