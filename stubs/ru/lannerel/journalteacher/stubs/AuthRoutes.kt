// Stand-in replacement for the school server: sign-in, session and account endpoints, and the
// app version file.
package ru.lannerel.journalteacher.stubs

val authRoutes = routes {
    free("login") {
        val login = str("login").trim()
        val password = str("password")
        if (login.isBlank() || password.isBlank()) fail("Введите логин и пароль")
        val u = state.users.values.firstOrNull { it.login.equals(login, ignoreCase = true) && it.password == password }
            ?: fail("Неверный логин или пароль")
        if (!u.active) fail("Учётная запись отключена")
        val token = state.issueToken(u)
        state.lastLogin[u.id] = state.now()
        ok(
            "token" to token,
            "user" to mapOf("id" to u.id, "name" to u.name, "role" to u.role),
            "school" to state.schoolName,
            "pairs" to if (u.staff) state.pairsOf(u).map { state.pairDto(it) } else null,
            "periods" to if (u.staff) state.periods.values.map { periodDto(it) } else null,
        )
    }

    auth("logout") {
        state.tokens.remove(token)
        ok()
    }

    auth("profile") {
        ok("profile" to mapOf("id" to user.id, "login" to user.login, "name" to user.name, "role" to user.role, "school" to state.schoolName))
    }

    auth("password") {
        val old = str("old")
        val new = str("new")
        if (old != user.password) fail("Текущий пароль указан неверно")
        if (new.length < 4) fail("Новый пароль слишком короткий (нужно не меньше 4 символов)")
        if (new == old) fail("Новый пароль совпадает с текущим")
        user.password = new
        // Every session of this user ends; the next login needs the new password.
        state.tokens.entries.removeIf { it.value == user.id }
        ok("relogin" to true)
    }

    free("app/version.json") {
        val v = state.appVersion
        ok(
            "available" to v.available,
            "version" to v.version,
            "size" to v.size,
            "updated" to v.updated,
            "url" to "${baseUrl}app/journal-teacher-${v.version}.apk",
            "page" to baseUrl,
        )
    }
}
