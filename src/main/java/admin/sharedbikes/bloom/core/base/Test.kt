/*
 * Singleton holding one constant string and a function with an empty body.
 */
package admin.sharedbikes.bloom.core.base

object Test {


    val temp = "ffasjh"

    fun testing(){



    }
}
