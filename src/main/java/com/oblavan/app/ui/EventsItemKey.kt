/*
 * Maps a list index to the key computed from that item.
 */
package com.oblavan.app.ui

class EventsItemKey(
  private val key: Function1<Any?, Any>,
  private val items: List<Any?>,
) : Function1<Int, Any> {
  public override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
