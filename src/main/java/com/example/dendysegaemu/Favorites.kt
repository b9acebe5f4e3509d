/*
 * Stores one boolean per game id in private preferences; an id never stored reads as not
 * favourite, and toggle writes the inverse of the current flag.
 */
package com.example.dendysegaemu

import android.content.Context

object Favorites {

    private fun prefs(context: Context) = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)

    fun isFavorite(context: Context, id: String): Boolean = prefs(context).getBoolean(id, false)

    fun toggle(context: Context, id: String) {
        prefs(context).edit().putBoolean(id, !isFavorite(context, id)).apply()
    }
}
