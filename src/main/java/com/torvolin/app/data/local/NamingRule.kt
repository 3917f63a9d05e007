/*
 * Integer codes for three orderings of name and artist.
 */
package com.torvolin.app.data.local

object NamingRule {
    const val NAME_ARTIST = 0
    const val ARTIST_NAME = 1
    const val NAME_ONLY = 2
}
