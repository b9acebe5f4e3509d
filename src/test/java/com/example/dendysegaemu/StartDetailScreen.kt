/*
 * Opens the detail screen for the first catalog game through the shared detail helper and prints
 * the text of the back button, title, category, age and Play button, one per line, without
 * asserting anything.
 */
package com.example.dendysegaemu

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start: opens the first catalog game as the host does, and prints the screen. */
@RunWith(RobolectricTestRunner::class)
class StartDetailScreen {

    @Test
    fun start() {
        val screen = detail(GameCatalog.games(context).first().id).get()
        listOf(R.id.btn_back, R.id.detail_title, R.id.detail_category, R.id.detail_age, R.id.btn_play)
            .forEach { println(screen.findViewById<TextView>(it).text) }
    }
}
