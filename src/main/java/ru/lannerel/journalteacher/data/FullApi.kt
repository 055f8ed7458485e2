/*
 * Declares the HTTP calls that Retrofit turns into a client. Every method is a suspend POST to a
 * path relative to the base URL. All but the upload send one JSON body that the caller builds from
 * a string-keyed map, so the keys each endpoint expects are set at the call site rather than here.
 * Replies come wrapped in Response, so an HTTP error status returns normally and must be checked
 * before the decoded body is read. Two calls stream raw bytes instead.
 */
package ru.lannerel.journalteacher.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Streaming

interface FullApi {

    // ---- учителя ----
    @POST("api/mobile/admin/teachers")
    suspend fun teachers(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<TeachersResponse>

    /**
     * Decoded into IssuedPasswordResponse, the same type that teacherPassword, adminAdd,
     * adminPassword and accountPassword return, so all five replies share one shape.
     */
    @POST("api/mobile/admin/teacher/add")
    suspend fun teacherAdd(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<IssuedPasswordResponse>

    @POST("api/mobile/admin/teacher/password")
    suspend fun teacherPassword(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<IssuedPasswordResponse>

    // ---- администраторы ----
    @POST("api/mobile/admin/admins")
    suspend fun admins(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<AdminsResponse>

    @POST("api/mobile/admin/admin/add")
    suspend fun adminAdd(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<IssuedPasswordResponse>

    @POST("api/mobile/admin/admin/password")
    suspend fun adminPassword(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<IssuedPasswordResponse>

    @POST("api/mobile/account/password")
    suspend fun accountPassword(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<IssuedPasswordResponse>

    // ---- ученики ----
    @POST("api/mobile/students")
    suspend fun students(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<StudentsResponse>

    /**
     * Returns AddedResponse, as assignAdd does, while the save and delete calls below return only
     * OkDto.
     */
    @POST("api/mobile/student/add")
    suspend fun studentAdd(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<AddedResponse>

    @POST("api/mobile/student/save")
    suspend fun studentSave(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<OkDto>

    @POST("api/mobile/student/delete")
    suspend fun studentDelete(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<OkDto>

    // ---- назначения и прочие admin-пути ----
    @POST("api/mobile/admin/assign/add")
    suspend fun assignAdd(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<AddedResponse>

    /**
     * With encoded = true, what is inserted without URL-encoding, so a slash stays a path
     * separator: what = "x/y" requests api/mobile/admin/x/y, not api/mobile/admin/x%2Fy. Every
     * call through here is decoded as OkDto, whatever the endpoint.
     */
    @POST("api/mobile/admin/{what}")
    suspend fun adminOk(
        @Path("what", encoded = true) what: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<OkDto>

    // ---- аудит ----
    @POST("api/mobile/admin/audit")
    suspend fun audit(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<AuditResponse>

    // ---- перевыпуск кодов ----
    @POST("api/mobile/issue/reissue")
    suspend fun issueReissue(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ReissueResponse>

    @POST("api/mobile/issue/hide")
    suspend fun issueHide(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<OkDto>

    /**
     * The CSV comes back as a CsvResponse decoded by the converter, as reportCsv does, not as a
     * raw stream like fileGet.
     */
    @POST("api/mobile/issue/csv")
    suspend fun issueCsv(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<CsvResponse>

    // ---- справочники ----
    @POST("api/mobile/admin/subjects")
    suspend fun subjects(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<SubjectsResponse>

    @POST("api/mobile/admin/subject/save")
    suspend fun subjectSave(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<SaveIdResponse>

    @POST("api/mobile/admin/periods")
    suspend fun periods(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<PeriodsAdminResponse>

    @POST("api/mobile/admin/period/save")
    suspend fun periodSave(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<SaveIdResponse>

    @POST("api/mobile/diary/extra")
    suspend fun diaryExtra(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<DiaryExtraResponse>

    @POST("api/mobile/accounts/generate")
    suspend fun accountsGenerate(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<AccountsResponse>

    @POST("api/mobile/lesson/files")
    suspend fun lessonFiles(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<LessonFilesResponse>

    @POST("api/mobile/file/get")
    @Streaming
    suspend fun fileGet(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ResponseBody>

    @POST("api/mobile/file/delete")
    suspend fun fileDelete(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<OkDto>

    @POST("api/mobile/report/csv")
    suspend fun reportCsv(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<CsvResponse>

    @POST("api/mobile/check/list")
    suspend fun checkList(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<CheckListResponse>

    @POST("api/mobile/check/view")
    suspend fun checkView(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<CheckViewResponse>

    /**
     * Streams in the same way as fileGet, with the same need to read and close the body.
     */
    @POST("api/mobile/check/image")
    @Streaming
    suspend fun checkImage(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ResponseBody>

    @POST("api/mobile/check/delete")
    suspend fun checkDelete(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<OkDto>

    @POST("api/mobile/variants")
    suspend fun variants(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<VariantsResponse>

    @POST("api/mobile/variants/issue")
    suspend fun variantsIssue(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<VariantIssueResponse>

    @POST("api/mobile/task/variant/start")
    suspend fun variantStart(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<JobIdResponse>

    /**
     * changeLoginRequest fills this body with only the login and password keys.
     */
    @POST("api/mobile/login/change")
    suspend fun loginChange(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<LoginChangeResponse>

    /**
     * Sent as a multipart form rather than JSON. The file part carries its own field name and file
     * name, while lesson_id and token travel as separate named parts, so the token here is a form
     * field and not a map entry.
     */
    @Multipart
    @POST("api/mobile/lesson/file/upload")
    suspend fun uploadLessonFile(
        @Part file: MultipartBody.Part,
        @Part("lesson_id") lessonId: RequestBody,
        @Part("token") token: RequestBody
    ): Response<FileUploadResponse>
}
