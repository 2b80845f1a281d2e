package com.oblavan.app.ui

import com.oblavan.app.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls signOut on the given receiver, which must be a MainViewModel or the cast fails.
 */
internal class SignOutReference(
  receiver: Any?,
) : FunctionReferenceImpl(0, receiver, MainViewModel::class.java, "signOut", "signOut()V", 0),
    Function0<Unit> {
  public override operator fun invoke() {
    (receiver as MainViewModel).signOut()
  }
}
