/*
 * Declares the app's whole HTTP surface as a Retrofit interface, where each method is a suspend
 * call that POSTs to a path under api/mobile and returns a Retrofit Response wrapping a typed
 * result. All endpoints but one send a single serialized request object as the body, while
 * startCheck alone uploads a photo as a multipart form. Because results come wrapped in Response,
 * a non-2xx status does not throw, so callers must check the status and body themselves. Network
 * failures still surface as exceptions from the suspended call.
 */
package ru.lannerel.journalteacher.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Paths have no leading slash, so Retrofit resolves them relative to the base URL and keeps any
 * path prefix it has. Every call is a POST, even reads such as pairs or schedule, so request data
 * always travels in the body rather than the query string.
 */
interface JournalApi {
    @POST("api/mobile/login")
    suspend fun login(@Body body: LoginRequest): Response<LoginResponse>

    /**
     * TokenRequest is the sole body type for logout, pairs, profile, learnerIssues, aiStatus,
     * news, adminDashboard and adminClasses, so these eight calls take no input beyond what that
     * one type holds.
     */
    @POST("api/mobile/logout")
    suspend fun logout(@Body body: TokenRequest): Response<BasicResponse>

    @POST("api/mobile/pairs")
    suspend fun pairs(@Body body: TokenRequest): Response<PairsResponse>

    @POST("api/mobile/schedule")
    suspend fun schedule(@Body body: ScheduleRequest): Response<ScheduleResponse>

    @POST("api/mobile/journal")
    suspend fun journal(@Body body: JournalPullRequest): Response<JournalResponse>

    @POST("api/mobile/lesson/save")
    suspend fun saveLesson(@Body body: LessonSaveRequest): Response<LessonSaveResponse>

    @POST("api/mobile/lesson/add")
    suspend fun addLesson(@Body body: LessonAddRequest): Response<LessonAddResponse>

    @POST("api/mobile/lesson/delete")
    suspend fun deleteLesson(@Body body: LessonDeleteRequest): Response<LessonDeleteResponse>

    /**
     * Shares BasicResponse with logout and the other simple writes below, so one response type
     * covers every call that has no dedicated result type.
     */
    @POST("api/mobile/final")
    suspend fun finalMark(@Body body: FinalMarkRequest): Response<BasicResponse>

    @POST("api/mobile/sync")
    suspend fun sync(@Body body: SyncRequest): Response<SyncResponse>

    @POST("api/mobile/profile")
    suspend fun profile(@Body body: TokenRequest): Response<ProfileResponse>

    @POST("api/mobile/password")
    suspend fun password(@Body body: PasswordRequest): Response<PasswordResponse>

    @POST("api/mobile/myclass")
    suspend fun myClass(@Body body: MyClassRequest): Response<MyClassResponse>

    /**
     * issueDelete and issueRevoke answer with the same IssueActionResponse but take different
     * request types, while issueToJournal has its own request and response pair.
     */
    @POST("api/mobile/issue/delete")
    suspend fun issueDelete(@Body body: IssueActionRequest): Response<IssueActionResponse>

    @POST("api/mobile/issue/to-journal")
    suspend fun issueToJournal(@Body body: IssueTransferRequest): Response<IssueTransferResponse>

    @POST("api/mobile/issue/revoke")
    suspend fun issueRevoke(@Body body: IssueRevokeRequest): Response<IssueActionResponse>

    @POST("api/mobile/tasks")
    suspend fun tasks(@Body body: TasksRequest): Response<TasksResponse>

    @POST("api/mobile/task/create")
    suspend fun taskCreate(@Body body: TaskCreateRequest): Response<TaskCreateResponse>

    /**
     * The update and create variants send different request types yet share TaskSaveFullResponse,
     * so code reading the saved result can handle both the same way.
     */
    @POST("api/mobile/task/update_full")
    suspend fun taskUpdateFull(@Body body: TaskUpdateFullRequest): Response<TaskSaveFullResponse>

    @POST("api/mobile/task/create_full")
    suspend fun taskCreateFull(@Body body: TaskCreateFullRequest): Response<TaskSaveFullResponse>

    /**
     * taskGet, taskFull and taskCopy all take TaskGetRequest and differ only in path and response
     * type, so one request object can be reused across the three.
     */
    @POST("api/mobile/task/get")
    suspend fun taskGet(@Body body: TaskGetRequest): Response<TaskGetResponse>

    @POST("api/mobile/task/full")
    suspend fun taskFull(@Body body: TaskGetRequest): Response<TaskFullResponse>

    @POST("api/mobile/task/copy")
    suspend fun taskCopy(@Body body: TaskGetRequest): Response<TaskCopyResponse>

    @POST("api/mobile/task/parse")
    suspend fun taskParse(@Body body: TaskParseRequest): Response<TaskParseResponse>

    @POST("api/mobile/task/save")
    suspend fun taskSave(@Body body: TaskSaveRequest): Response<BasicResponse>

    @POST("api/mobile/task/delete")
    suspend fun taskDelete(@Body body: TaskDeleteRequest): Response<BasicResponse>

    @POST("api/mobile/student/issues")
    suspend fun learnerIssues(@Body body: TokenRequest): Response<LearnerIssuesResponse>

    @POST("api/mobile/student/work/start")
    suspend fun learnerWorkStart(@Body body: LearnerWorkStartRequest): Response<LearnerWorkStartResponse>

    @POST("api/mobile/student/work/submit")
    suspend fun learnerWorkSubmit(@Body body: LearnerWorkSubmitRequest): Response<LearnerWorkSubmitResponse>

    /**
     * workFocus and workLeave post the same WorkPresenceRequest to two paths and share
     * BasicResponse, so which event is reported depends only on which method is called.
     */
    @POST("api/mobile/student/work/focus")
    suspend fun workFocus(@Body body: WorkPresenceRequest): Response<BasicResponse>

    @POST("api/mobile/student/work/leave")
    suspend fun workLeave(@Body body: WorkPresenceRequest): Response<BasicResponse>

    @POST("api/mobile/submission/view")
    suspend fun submissionView(@Body body: SubmissionViewRequest): Response<SubmissionViewResponse>

    @POST("api/mobile/question/save")
    suspend fun questionSave(@Body body: QuestionSaveRequest): Response<BasicResponse>

    @POST("api/mobile/question/add")
    suspend fun questionAdd(@Body body: QuestionAddRequest): Response<QuestionAddResponse>

    @POST("api/mobile/question/delete")
    suspend fun questionDelete(@Body body: QuestionDeleteRequest): Response<BasicResponse>

    @POST("api/mobile/check/options")
    suspend fun checkOptions(@Body body: CheckOptionsRequest): Response<CheckOptionsResponse>

    @POST("api/mobile/ai/status")
    suspend fun aiStatus(@Body body: TokenRequest): Response<AiStatusResponse>

    /**
     * aiTaskStart and aiHomeworkStart share JobStartResponse, while aiJob is a separate call with
     * its own request and response types.
     */
    @POST("api/mobile/ai/task/start")
    suspend fun aiTaskStart(@Body body: AiTaskStartRequest): Response<JobStartResponse>

    @POST("api/mobile/ai/homework/start")
    suspend fun aiHomeworkStart(@Body body: AiHomeworkStartRequest): Response<JobStartResponse>

    @POST("api/mobile/ai/job")
    suspend fun aiJob(@Body body: AiJobRequest): Response<AiJobResponse>

    @POST("api/mobile/check/save")
    suspend fun saveCheck(@Body body: CheckSaveRequest): Response<CheckSaveResponse>

    @POST("api/mobile/task/issue")
    suspend fun issueTask(@Body body: TaskIssueRequest): Response<TaskIssueResponse>

    @POST("api/mobile/issues")
    suspend fun issues(@Body body: IssuesRequest): Response<IssuesResponse>

    @POST("api/mobile/issue/results")
    suspend fun issueResults(@Body body: IssueResultsRequest): Response<IssueResultsResponse>

    @POST("api/mobile/homework/individual")
    suspend fun homeworkIndividual(@Body body: IndividualHwRequest): Response<CountResponse>

    @POST("api/mobile/check/status")
    suspend fun checkStatus(@Body body: CheckStatusRequest): Response<CheckStatusResponse>

    @POST("api/mobile/news")
    suspend fun news(@Body body: TokenRequest): Response<NewsResponse>

    @POST("api/mobile/admin/dashboard")
    suspend fun adminDashboard(@Body body: TokenRequest): Response<AdminDashboardResponse>

    @POST("api/mobile/admin/users")
    suspend fun adminUsers(@Body body: AdminUsersRequest): Response<AdminUsersResponse>

    @POST("api/mobile/admin/classes")
    suspend fun adminClasses(@Body body: TokenRequest): Response<AdminClassesResponse>

    @POST("api/mobile/admin/user/state")
    suspend fun adminUserState(@Body body: AdminUserStateRequest): Response<BasicResponse>

    @POST("api/mobile/admin/user/password")
    suspend fun adminUserPassword(@Body body: AdminUserPasswordRequest): Response<BasicResponse>

    @POST("api/mobile/admin/class/add")
    suspend fun adminClassAdd(@Body body: AdminClassAddRequest): Response<AdminClassAddResponse>

    @POST("api/mobile/admin/class/save")
    suspend fun adminClassSave(@Body body: AdminClassSaveRequest): Response<BasicResponse>

    @POST("api/mobile/news/add")
    suspend fun newsAdd(@Body body: NewsAddRequest): Response<BasicResponse>

    @POST("api/mobile/news/delete")
    suspend fun newsDelete(@Body body: NewsDeleteRequest): Response<BasicResponse>

    @POST("api/mobile/report")
    suspend fun report(@Body body: ReportRequest): Response<ReportResponse>

    @POST("api/mobile/history")
    suspend fun history(@Body body: HistoryRequest): Response<HistoryResponse>

    @POST("api/mobile/diary")
    suspend fun diary(@Body body: DiaryRequest): Response<DiaryResponse>

    @POST("api/mobile/materials")
    suspend fun materials(@Body body: MaterialsRequest): Response<MaterialsResponse>

    @POST("api/mobile/material/save")
    suspend fun saveMaterial(@Body body: MaterialSaveRequest): Response<MaterialSaveResponse>

    @POST("api/mobile/material/delete")
    suspend fun deleteMaterial(@Body body: MaterialDeleteRequest): Response<BasicResponse>

    @Multipart
    @POST("api/mobile/check/start")
    suspend fun startCheck(
        @Part photo: MultipartBody.Part,
        @Part("pair") pair: RequestBody,
        @Part("student_id") studentId: RequestBody,
        @Part("lesson_id") lessonId: RequestBody,
        @Part("task_id") taskId: RequestBody,
        @Part("what") what: RequestBody
    ): Response<CheckStartResponse>
}
