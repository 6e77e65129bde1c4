/*
 * Checks that a saved location reads back as the same LatLng through both the method and the
 * property. It also checks that a session counts as logged in only with a token and a non-empty
 * system name, and that logout keeps the service-admin flag.
 */
package admin.sharedbikes.bloom.core

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferenceTest {
    private val pref = Preference.getInstance()

    @Test
    fun locationRoundTrip() {
        val location = Location("test")
        location.latitude = 52.37
        location.longitude = -4.5
        pref.saveLocation(location)
        assertEquals(LatLng(52.37, -4.5), pref.getLocation())
        assertEquals(pref.location, pref.getLocation())
    }

    @Test
    fun loggedInNeedsTokenAndSystemAndLogoutKeepsAdminFlag() {
        pref.saveAccessToken("t")
        // A token with an empty system name is still logged out.
        pref.saveSystemName("")
        assertFalse(pref.isUserLoggedIn)
        pref.saveSystemName("Town")
        pref.saveIsServiceAdmin(true)
        assertTrue(pref.isUserLoggedIn)
        pref.logout()
        assertFalse(pref.isUserLoggedIn)
        // The four strings are concatenated, so any value left among them fails the check.
        assertEquals("", pref.accessToken + pref.systemName + pref.systemPlan + pref.userId)
        assertTrue(pref.isServiceAdmin)
    }
}
