/*
 * Enumerates four email states: pending, sent, not required, or error.
 */
package com.oblavan.app.model

enum class SriEmailStatus {
    PENDING,
    SENT,
    NOT_REQUIRED,
    ERROR
}
