/*
 * Starts the app from its manifest under Robolectric, on a 360×640 dp xhdpi screen with native
 * graphics so that drawing yields real pixels. One test opens MainActivity through the compose
 * rule and checks the application class and the setup screen's texts. The other builds the
 * WhistleIme service and shows its keyboard under a text field in a plain Activity. Each test
 * draws its window's decor view to a PNG under target/screenshots.
 */
package com.velleto.whistlekeyboard

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.velleto.whistlekeyboard.app.WhistleApp
import com.velleto.whistlekeyboard.ime.WhistleIme
import com.velleto.whistlekeyboard.ui.MainActivity
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: the app from its manifest, its first screen and the keyboard, each drawn to target/screenshots. */
@RunWith(WhistleTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {
    /**
     * The rule launches MainActivity before each test, including the keyboard test, which draws a
     * separate Activity instead.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun freshInstallOpensOnSetup() {
        assertTrue(rule.activity.application is WhistleApp)
        rule.onNodeWithText("Speech recognition").assertExists()
        rule.onNodeWithText("Continue").assertExists()
        screenshot(rule.activity.window.decorView, "main")
    }

    @Test fun keyboardShowsForATextField() {
        // The service is created without binding; showKeyboard performs the system's part, and
        // idling the main looper runs any pending layout before drawing.
        val ime = Robolectric.buildService(WhistleIme::class.java).create().get()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        showKeyboard(ime, host)
        shadowOf(Looper.getMainLooper()).idle()
        screenshot(host.window.decorView, "keyboard")
    }

    private fun screenshot(root: View, name: String) {
        // Compose must settle first: the bitmap is sized from the view's current layout, and
        // createBitmap rejects a zero width or height.
        rule.waitForIdle()
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screenshots").mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect.
        File("target/screenshots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
