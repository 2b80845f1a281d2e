/*
 * Swaps the arguments to compareValues so larger createdAt values sort first, and equal ones
 * compare as 0.
 */
package com.oblavan.app.ui

import com.oblavan.app.model.AccountRequest

/** Orders account requests newest first. */
internal object CreatedAtDescending : Comparator<AccountRequest> {
    override fun compare(a: AccountRequest, b: AccountRequest): Int =
        compareValues(b.createdAt, a.createdAt)
}
