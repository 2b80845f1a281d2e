package com.oblavan.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import backend.BackendServer
import drive.DriveServer
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the app on Robolectric (not a test: surefire's default includes do not pick it; the README
 * names its command). Options, as -D system properties: oblavan.mode=commercial (the backend's and Drive's
 * replacements start first), launch.demoAccess=true (the Super Admin activates the demo restaurant first),
 * launch.register=true (registers launch.restaurantName with launch.user, launch.password and launch.code as its
 * Admin), launch.role (Administrador, Mesero, Delivery; the Super Admin signs in as Administrador), launch.restaurant
 * (the restaurant code, commercial mode), launch.user, launch.password, launch.code (the Admin's private code),
 * launch.open (texts to tap next, comma-separated). Prints the texts on the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule(order = 0) val replacements = TestRule { base, _ ->
        if (System.getProperty("oblavan.mode") == "commercial") {
            BackendServer.start()
            DriveServer.start()
        }
        base
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun launch() {
        if (System.getProperty("launch.demoAccess") == "true") rule.activateDemoAccess()
        val user = System.getProperty("launch.user").orEmpty()
        val password = System.getProperty("launch.password").orEmpty()
        val code = System.getProperty("launch.code") ?: "demo"
        if (System.getProperty("launch.register") == "true") {
            rule.register(System.getProperty("launch.restaurantName") ?: "Restaurante Nuevo", user, password, code)
        } else if (user.isNotBlank()) {
            rule.signIn(System.getProperty("launch.role") ?: "Administrador", user, password, code, System.getProperty("launch.restaurant").orEmpty())
        }
        // launch.open: texts to tap after signing in, comma-separated, each the whole text of a node (a dashboard tile, then a button).
        System.getProperty("launch.open").orEmpty().split(',').filter { it.isNotBlank() }.forEach { text ->
            // A list composes only what it shows: it is scrolled to the text first where it holds it (Ajustes' lower buttons).
            runCatching { rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text.trim())) }
            rule.tapExact(text.trim()); rule.settle()
        }
        rule.waitForIdle()
        println("---- screen ----")
        rule.screenTexts().forEach(::println)
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        // A dialog open on top (a window of its own) is drawn centred over the screen.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            canvas.translate((view.width - dialog.width) / 2f, (view.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- target/screen.png ----")
    }
}
