/*
 * Ignores its item and always returns null, for any input.
 */
package com.oblavan.app.ui

object EventsDefaultKey :
    Function1<Any?, Void?> {
  public override operator fun invoke(item: Any?): Void? = null
}
