/*
 * Declares Retrofit suspend endpoints: two POST calls that send a string-keyed map as the JSON
 * body and read back a WorkActionResponse, plus a GET for app version data.
 */
package ru.lannerel.journalteacher.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface WorksApi {

    /**
     * Wrapping results in Response lets callers inspect the HTTP status and error body instead of
     * the call throwing on non-2xx codes.
     */
    @POST("api/mobile/work/archive")
    suspend fun workArchive(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<WorkActionResponse>

    @POST("api/mobile/work/transfer")
    suspend fun workTransfer(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<WorkActionResponse>

    @GET("app/version.json")
    suspend fun appVersion(): Response<AppVersionResponse>

}
