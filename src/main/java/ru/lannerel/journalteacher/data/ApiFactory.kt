/*
 * Builds Retrofit service interfaces that share one lazily built OkHttp client with fixed
 * timeouts. Each create call wraps that client with an interceptor that reads the current token
 * from AppPrefs on every request, so a changed login applies to later calls without rebuilding the
 * services. The same interceptor turns HTML answers on mobile API paths into empty 404 responses
 * before Gson parses them.
 */
package ru.lannerel.journalteacher.data

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiFactory(private val prefs: AppPrefs) {

    private fun retrofit(): Retrofit {
        val auth = Interceptor { chain ->
            val token = prefs.token
            val requestTarget = chain.request().url.host
            // Only requests to the configured server host get the token; a request to any other
            // host goes out without either auth header, even when a token is stored.
            val allowTokenForThisHost = requestTarget == AppPrefs.SERVER_HOST
            val request = if (token.isNotBlank() && allowTokenForThisHost) {
                chain.request().newBuilder()
                    .header("Authorization", "Bearer $token")
                    .header("X-Journal-Token", token)
                    .build()
            } else {
                chain.request()
            }

            val response = chain.proceed(request)
            val contentType = response.header("Content-Type").orEmpty()
            // An HTML page from a mobile API path is reported as 404
            val htmlFromMobileApi = request.url.encodedPath.startsWith("/api/mobile/") &&
                    contentType.contains("text/html", ignoreCase = true)
            if (!htmlFromMobileApi) return@Interceptor response

            // The original response is closed because its body is never read, and a copy with an
            // empty body and code 404 is returned in its place.
            response.close()
            response.newBuilder()
                .code(404)
                .message("Not Found")
                .body("".toResponseBody(null))
                .build()
        }

        // newBuilder keeps the shared client's timeouts and retry setting, and this client adds
        // only the auth interceptor.
        val client = baseClient.newBuilder()
            .addInterceptor(auth)
            .build()

        return Retrofit.Builder()
            .baseUrl(AppPrefs.SERVER_BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun create(): JournalApi = retrofit().create(JournalApi::class.java)
    fun createFull(): FullApi = retrofit().create(FullApi::class.java)
    fun createSchool(): SchoolApi = retrofit().create(SchoolApi::class.java)
    fun createWorks(): WorksApi = retrofit().create(WorksApi::class.java)

    companion object {
        private val baseClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        }
    }
}
