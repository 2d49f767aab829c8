/*
 * Tests finding the full name of the string resource whose text matches displayed text, across
 * locales, and when the copied resource map is rebuilt.
 */
package io.heap.core.api.resource

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class StringResourceLookupServiceTest {
    private val application = RuntimeEnvironment.getApplication()

    private fun lookup(text: String) =
        StringResourceLookupService.Provider(application).getResourceLookupService().getFullResourceName(text)

    @Test
    @Config(qualifiers = "fr-rCA")
    fun `the exact locale beats the language, which beats default`() {
        // The exact locale, fr-CA, matches first. With fr-FR the lookup falls back to the
        // French-language string, and with de to the default.
        assertEquals("com.example.app:string/welcome_fr_ca", lookup("Welcome, Ana!"))
        RuntimeEnvironment.setQualifiers("fr-rFR")
        assertEquals("com.example.app:string/welcome_fr", lookup("Welcome, Ana!"))
        RuntimeEnvironment.setQualifiers("de")
        assertEquals("com.example.app:string/welcome", lookup("Welcome, Ana!"))
        // The left-to-right and right-to-left marks around the text are expected not to prevent a
        // match.
        assertEquals("com.example.app:string/sign_in", lookup("\u200eSign in\u200f"))
        // Text with no matching resource gives null.
        assertNull(lookup("Sign out"))
    }

    @Test
    fun `a version code rise copies the map again and an unchanged version keeps it`() {
        assertEquals("com.example.app:string/sign_in", lookup("Sign in"))
        // The database is overwritten and a new provider made. The file stays unchanged, so the
        // version check skipped the copy.
        val database = application.getDatabasePath("resource_map.db")
        database.writeText("changed")
        StringResourceLookupService.Provider(application).getResourceLookupService()
        assertEquals("changed", database.readText())

        // After longVersionCode is raised to 2, the next lookup works again, so the map was copied
        // anew.
        shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName).longVersionCode = 2
        assertEquals("com.example.app:string/sign_in", lookup("Sign in"))
    }
}
