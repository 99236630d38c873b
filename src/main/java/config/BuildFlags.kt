/*
 * Holds devdebug, a build flag whose value here is false.
 */
package config

object BuildFlags {
    val devdebug = false
}
