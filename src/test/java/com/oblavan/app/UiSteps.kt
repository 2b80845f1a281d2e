package com.oblavan.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import backend.BackendServer
import com.google.firebase.auth.FirebaseAuth
import com.oblavan.app.data.AppConfig
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

// Steps through the app's own screens, shared by the start tests and the Launcher.

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/** Waits for the view model's work (some of it off the main thread) to show the text. */
fun AppRule.waitFor(text: String, substring: Boolean = true) {
    try {
        // A dialog's texts and the screen's below it are all found: the action under way ends first.
        settle()
        waitUntil(10_000) { waitForIdle(); onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("'$text' not on the screen: " + screenTexts().joinToString(" | "), e)
    }
}

fun AppRule.click(text: String) {
    waitFor(text)
    val node = onNodeWithText(text, substring = true)
    runCatching { node.performScrollTo() }
    node.performClick()
    waitForIdle()
}

fun AppRule.type(field: String, text: String) {
    waitFor(field, substring = false)
    val node = onNodeWithText(field)
    runCatching { node.performScrollTo() }
    node.performTextInput(text)
}

/** Clicks the last node whose whole text is this one (a dialog's button comes after the screen's nodes). */
fun AppRule.tapExact(text: String) {
    waitFor(text, substring = false)
    val node = onAllNodesWithText(text).onLast()
    runCatching { node.performScrollTo() }
    node.performClick()
    waitForIdle()
}

/**
 * From the welcome screen: role chip, restaurant code (commercial mode, when given), user and password, then the second
 * step of Admin and Super Admin.
 */
fun AppRule.signIn(role: String, user: String, password: String, privateCode: String = "demo", restaurantCode: String = "") {
    click("Siguiente")
    click("Iniciar sesión")
    click(role)
    if (restaurantCode.isNotBlank()) retype("Código del restaurante", restaurantCode)
    type("Usuario", user)
    type("Contraseña / PIN", password)
    click("Ingresar al panel")
    if (user == "superadmin01") {
        click("Ingresar con huella")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitForIdle()
    } else if (role == "Administrador") {
        type("Código privado del restaurante", privateCode)
        click("Ingresar al panel")
    }
    settle()
}

/** Waits until the view model's action (a backend call, say) has ended. */
fun AppRule.settle() = waitUntil(30_000) { waitForIdle(); !vm.busy.value }

/** From the welcome screen (commercial mode): the registration form of a new restaurant and its Admin, sent. */
fun AppRule.registerForm(restaurantName: String, user: String, password: String, privateCode: String) {
    click("Siguiente")
    click("Crear tu usuario")
    type("Nombres y Apellidos", "Lucía Andrade")
    type("Cédula", "1712345678")
    type("Nombre del Restaurante", restaurantName)
    type("Celular", "0991234567")
    click("Elegir logo")
    val logo = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(230, 120, 20)) }
    pickFile(File(activity.filesDir, "logo.png").apply { outputStream().use { logo.compress(Bitmap.CompressFormat.PNG, 100, it) } })
    type("Usuario Admin", user)
    type("Contraseña", password)
    type("Confirmar contraseña", password)
    type("Código privado del restaurante", privateCode)
    type("Confirmar código privado", privateCode)
    click("Siguiente")
    settle()
}

/** A new restaurant registered, then its Admin's private code, into its dashboard. */
fun AppRule.register(restaurantName: String, user: String, password: String, privateCode: String) {
    registerForm(restaurantName, user, password, privateCode)
    waitFor("Copiar ID")
    click("Siguiente")
    type("Código privado del restaurante", privateCode)
    click("Ingresar al panel")
    settle()
}

/** The Super Admin replaces the temporary password and activates the demo restaurant's 6-hour access. */
fun AppRule.activateDemoAccess(newPassword: String = "clave-segura-2025") {
    signIn("Administrador", "superadmin01", "12345")
    type("Contraseña temporal", "12345")
    type("Nueva contraseña · mínimo 8 caracteres", newPassword)
    type("Confirmar nueva contraseña", newPassword)
    click("Cambiar contraseña e ingresar")
    click("Restaurante Demo")
    click("Activar Demo por 6 horas")
    click("Cerrar sesión")
}

/** Every text on the screen, one per line, in drawing order. */
fun AppRule.screenTexts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotBlank()) out += it.text }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.children.forEach(::walk)
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return out
}

/** Commercial mode on the backend's replacement (stubs/backend), from before the Activity starts; demo mode and no backend after. */
class CommercialMode : ExternalResource() {
    override fun before() {
        AppConfig.demoMode = false
        BackendServer.start()
    }

    override fun after() {
        AppConfig.demoMode = true
        FirebaseAuth.getInstance().signOut()
        System.clearProperty("oblavan.backend.url")
    }
}

/** The Activity's view model, to drive a side whose screen is not there, as the program would. */
val AppRule.vm: MainViewModel get() = ViewModelProvider(activity)[MainViewModel::class.java]

/** Runs view-model calls on the main thread and waits for their work. */
fun AppRule.onMain(block: MainViewModel.() -> Unit) {
    runOnUiThread { vm.block() }
    waitForIdle()
}

/** Clicks the node whose whole text is this, where longer texts hold it too. */
fun AppRule.clickExact(text: String) {
    waitFor(text, substring = false)
    onNodeWithText(text).performClick()
    waitForIdle()
}

/** Scrolls the screen's lazy list to the text (a lazy list composes only what it shows), then clicks it. */
fun AppRule.scrollClick(text: String) {
    onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring = true))
    click(text)
}

fun AppRule.retype(field: String, text: String) {
    waitFor(field, substring = false)
    onNodeWithText(field).performTextClearance()
    onNodeWithText(field).performTextInput(text)
}

/** Answers the picker the screen opened (image, document) with this file. */
fun AppRule.pickFile(file: File) {
    val shadow = shadowOf(activity)
    val request = shadow.nextStartedActivityForResult
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    waitForIdle()
}
