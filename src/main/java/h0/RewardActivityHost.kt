/*
 * Lets the claim screen's close timer finish the screen that hosts it.
 */
package h0

interface RewardActivityHost {
    fun close()
}
