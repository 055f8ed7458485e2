/*
 * Declares the mobile server endpoints for Retrofit; each one is a suspending POST whose path is
 * resolved against the base URL of the Retrofit instance. Every method returns Response<T>, so a
 * non-2xx status arrives as a value instead of an exception, and callers must check it before
 * reading the body. All but one call send a string-keyed map that the configured converter
 * serializes as the body. The import call is the only multipart request.
 */
package ru.lannerel.journalteacher.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface SchoolApi {

    @POST("api/mobile/timetable")
    suspend fun timetable(@Body b: Map<String, @JvmSuppressWildcards Any?>): Response<TimetableResponse>

    @POST("api/mobile/changes")
    suspend fun changes(@Body b: Map<String, @JvmSuppressWildcards Any?>): Response<ChangesResponse>

    @POST("api/mobile/day")
    suspend fun day(@Body b: Map<String, @JvmSuppressWildcards Any?>): Response<DayResponse>

    @POST("api/mobile/change")
    suspend fun change(@Body b: Map<String, @JvmSuppressWildcards Any?>): Response<OkDto>

    @POST("api/mobile/ktp")
    suspend fun ktp(@Body b: Map<String, @JvmSuppressWildcards Any?>): Response<KtpListResponse>

    @POST("api/mobile/ktp/create")
    suspend fun ktpCreate(@Body b: Map<String, @JvmSuppressWildcards Any?>): Response<KtpCreateResponse>

    /**
     * Sends the file part with plan_id, revision and token as separately named text parts, not as
     * a map body.
     */
    @Multipart
    @POST("api/mobile/ktp/import")
    suspend fun ktpImport(
        @Part file: MultipartBody.Part,
        @Part("plan_id") planId: RequestBody,
        @Part("revision") revision: RequestBody,
        @Part("token") token: RequestBody
    ): Response<KtpImportResponse>

    @POST("api/mobile/ktp/import/commit")
    suspend fun ktpImportCommit(@Body b: Map<String, @JvmSuppressWildcards Any?>): Response<KtpCountResponse>

    @POST("api/mobile/ktp/plan")
    suspend fun ktpPlan(@Body b: Map<String, @JvmSuppressWildcards Any?>): Response<KtpPlanResponse>

    @POST("api/mobile/ktp/topic")
    suspend fun ktpTopic(@Body b: Map<String, @JvmSuppressWildcards Any?>): Response<OkDto>

    @POST("api/mobile/ktp/action")
    suspend fun ktpAction(@Body b: Map<String, @JvmSuppressWildcards Any?>): Response<OkDto>

    @POST("api/mobile/ktp/distribute")
    suspend fun ktpDistribute(@Body b: Map<String, @JvmSuppressWildcards Any?>): Response<KtpCountResponse>

    @POST("api/mobile/lesson/card")
    suspend fun lessonCard(@Body b: Map<String, @JvmSuppressWildcards Any?>): Response<LessonCardResponse>

    @POST("api/mobile/lesson/update")
    suspend fun lessonUpdate(@Body b: Map<String, @JvmSuppressWildcards Any?>): Response<LessonCardResponse>

}
