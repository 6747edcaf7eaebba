/*
 * Checks that the about screen lists exactly the "main" libraries of tools/deps.txt, in file
 * order, each with its version.
 */
package ru.ixvomex.workspace.beta.modules.about

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AboutLibrariesTest {
    @Test
    fun aboutListsEveryMainLibraryOfTheBuildWithItsVersion() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Only two-field lines tagged "main" count, and the coordinate is split at its last colon,
        // so "main a:b:1.2" gives ("a:b", "1.2").
        val mainLibraries = File("tools/deps.txt").readLines()
            .map { it.trim().split(Regex("\\s+")) }
            .filter { it.size == 2 && it[0] == "main" }
            .map { it[1].substringBeforeLast(':') to it[1].substringAfterLast(':') }

        val listed = readAboutLibraries(context)

        assertEquals(mainLibraries, listed.map { it.name to it.version })
    }
}
