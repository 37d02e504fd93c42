/*
 * Checks that Robolectric runs the app's SharedInKotlinApp class, and that the launcher's home
 * screen shows a zero personal record and, on a fresh run, starts the welcome screen.
 */
package liem.namchin.push_upsprofive

import liem.namchin.push_upsprofive.refs.SharedInKotlinApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherStartsHome() {
        assertTrue(app is SharedInKotlinApp)
        val home = launchHome().get()
        assertEquals("PERSONAL RECORD 0", text(home, R.id.personalRecord))
        assertEquals(Main2WelcomeActivity::class.java.name, started(home).component!!.className)
    }
}
