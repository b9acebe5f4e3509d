// Stand-in for the licence server, which can't be reached here: it refuses every key.
package com.example.dendysegaemu

object LicenseServer {

    /** Null when the key is accepted, else the reason it is refused. */
    fun activate(key: String): String? =
        if (key.isEmpty()) "ключ не введён" else "сервер лицензий не подтвердил ключ"
}
