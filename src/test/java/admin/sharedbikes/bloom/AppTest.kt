/*
 * Opens a socket at the host and port of api_base_url and sends getSystems through App.retrofit.
 * It then checks the request line and the session headers the app adds from Preference. The server
 * thread reads the header lines, answers with an empty data list and closes the connection.
 */
package admin.sharedbikes.bloom

import admin.sharedbikes.bloom.api.API
import admin.sharedbikes.bloom.core.Preference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun retrofitSendsSessionHeadersToTheBaseUrlSetting() {
        Preference.instance.saveAccessToken("tok-1")
        Preference.instance.saveSystemName("Town")
        val base = URI(App.instance!!.getString(R.string.api_base_url))
        val lines = ArrayList<String>()
        // The socket listens before the call is made, so the request is queued on the backlog of
        // one until accept takes it.
        ServerSocket(base.port, 1, InetAddress.getByName(base.host)).use { server ->
            val t = thread {
                server.accept().use { s ->
                    val reader = s.getInputStream().bufferedReader()
                    // An empty line ends the headers; null means the client closed the connection
                    // first.
                    while (true) { val l = reader.readLine(); if (l.isNullOrEmpty()) break; lines.add(l) }
                    val body = "{\"data\":[]}"
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${body.length}\r\nConnection: close\r\n\r\n$body".toByteArray())
                }
            }
            val response = App.retrofit!!.create(API.User::class.java).getSystems().execute()
            // Joined before the asserts, so lines holds every header read.
            t.join()
            assertTrue(response.isSuccessful)
        }
        // Retrofit joins the relative path to the base URL's path, which Retrofit requires to end
        // in a slash.
        assertEquals("GET ${base.path}registered/systems/ HTTP/1.1", lines[0])
        assertTrue(lines.contains("System-ID: Town"))
        assertTrue(lines.contains("Access-Token: tok-1"))
    }
}
