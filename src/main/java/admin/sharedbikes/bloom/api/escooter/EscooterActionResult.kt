/*
 * Response model with only an integer status, zero unless Gson fills it.
 */
package admin.sharedbikes.bloom.api.escooter

class EscooterActionResult
{
    val status: Int = 0
}
