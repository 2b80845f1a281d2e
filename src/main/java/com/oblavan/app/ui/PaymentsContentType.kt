/*
 * Maps a list index to whatever contentType returns for the item at that index.
 */
package com.oblavan.app.ui

class PaymentsContentType(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  public override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
