/*
 * Enumerates the states that a billing configuration's status field can hold.
 */
package com.oblavan.app.model

enum class SriConfigurationStatus {
    NOT_CONFIGURED,
    DATA_SAVED,
    CERTIFICATE_UPLOADED,
    TEST_APPROVED,
    ACTIVE,
    ERROR
}
