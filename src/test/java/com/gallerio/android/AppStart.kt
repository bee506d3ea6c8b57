/*
 * Starts the app from the splash screen under Robolectric and follows every screen it opens for
 * six seconds of wall time. The loop advances the main looper 100 ms at a time and builds each
 * newly started activity from its intent, so the last one built is the screen reached. It then
 * prints that screen's texts and draws its window into target/app-start.png.
 */
package com.gallerio.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.gallerio.android.activities.SplashActivity
import com.gallerio.android.utils.Utils
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app in Robolectric, as README says: `mvn -q test -Dtest=AppStart -Dbackend=http://127.0.0.1:8080/`.
 * Left out of the plain test run. Prints the screen reached with its texts and saves target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The backend property wins; without it TestApp's own backend is used.
        TestApp.start(System.getProperty("backend") ?: TestApp.backend())
        // Only the value "false" marks onboarding as done, so the walk skips it.
        if (System.getProperty("first-run") == "false") Utils.setBoolean(app, "onboarding", true)
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 6000
        while (System.currentTimeMillis() < end) {
            // Moves the main looper's clock on by 100 ms and runs what became due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The real sleep leaves time for work on other threads, such as network replies.
            Thread.sleep(20)
            val intent = shadowOf(app).nextStartedActivity ?: continue
            // Each new screen is built from its intent and replaces the one tracked; the screens
            // before it are not finished.
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        }
        val root = activity.window.decorView
        println("Screen reached: ${activity.javaClass.simpleName}")
        TestApp.texts(root).filter { it.isNotBlank() }.forEach { println("  $it") }
        // At least one pixel each way, since a bitmap cannot have zero width or height.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/app-start.png")
    }
}
