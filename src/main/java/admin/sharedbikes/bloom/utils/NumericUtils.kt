/*
 * Rounds doubles half-up through BigDecimal's exact binary value, so 2.675 becomes 2.67.
 */
package admin.sharedbikes.bloom.utils

import java.math.BigDecimal
import java.math.RoundingMode

fun Double.roundTo2DecimalPlaces() = BigDecimal(this).setScale(2, RoundingMode.HALF_UP).toDouble()
fun Double.roundToDecimalPlaces(digits: Int) = BigDecimal(this).setScale(digits, RoundingMode.HALF_UP).toDouble()
