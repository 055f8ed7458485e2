package ru.lannerel.journalteacher

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: MainActivity under Robolectric against the stand-in school server,
 * optionally logged in (-Dstart.login=teacher:teacher123), and a picture of the screen it shows
 * (-Dstart.picture, default target/start.png). Not a test: surefire's default names leave it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : UiTest() {
    @Test fun start() {
        System.getProperty("start.login")?.split(':', limit = 2)?.let { (login, password) ->
            logIn(login, password)
            ui.waitUntil(15_000) { vm.loggedIn.value }
        }
        waitFor("")
        ui.waitForIdle()
        val view = ui.activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        ui.runOnUiThread { view.draw(Canvas(picture)) }
        val file = File(System.getProperty("start.picture", "target/start.png"))
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${file.absolutePath} (server ${school.server.baseUrl})")
    }
}
