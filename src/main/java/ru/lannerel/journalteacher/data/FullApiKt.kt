package ru.lannerel.journalteacher.data

import retrofit2.Response

/**
 * The token is not in this body: the auth interceptor of ApiFactory sends it in the headers.
 */
suspend fun FullApi.changeLoginRequest(login: String, password: String): Response<LoginChangeResponse> =
    loginChange(mapOf("login" to login, "password" to password))
