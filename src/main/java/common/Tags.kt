/*
 * Builds log tags by putting Tormera. before a class's simple name.
 */
package common

object Tags {
    fun of(type: Class<*>): String = "Tormera." + type.simpleName
}
