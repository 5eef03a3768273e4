/*
 * Declares the HTTP calls the app makes to its backend as a Retrofit interface, which Retrofit
 * turns into a working client at runtime. Each method is a suspend function returning Response, so
 * a non-2xx status comes back as a value the caller must check with isSuccessful rather than as a
 * thrown exception, while transport failures still throw. Paths have no leading slash, so they
 * resolve under the base URL's own path. Media goes up either in one multipart request or through
 * a resumable sequence of begin, one or more appends, then finish or cancel, all keyed by the same
 * upload id.
 */
package com.zenrovex.letstalkh.data.network

import com.zenrovex.letstalkh.data.AccountSettings
import com.zenrovex.letstalkh.data.AccountSettingsUpdate
import com.zenrovex.letstalkh.data.BlockedAccountsResponse
import com.zenrovex.letstalkh.data.DeleteAccountRequest
import com.zenrovex.letstalkh.data.MediaUploadResponse
import com.zenrovex.letstalkh.data.ResumableMediaUpload

import kotlin.Unit

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag

interface LetsTalkhApi {

    @POST("api/v1/auth/request-otp")
    suspend fun requestOtp(@Body request: OtpRequest): Response<OtpResponse>

    @POST("api/v1/auth/verify-otp")
    suspend fun verifyOtp(@Body request: OtpVerifyRequest): Response<OtpVerifyResponse>

    /**
     * The body is a plain string map, so field names are not checked at compile time and a
     * misspelled key reaches the server unchanged; the same holds for the other Map-bodied calls
     * below.
     */
    @POST("api/v1/auth/identity-challenge")
    suspend fun requestIdentityChallenge(@Body body: Map<String, String>): Response<IdentityChallengeResponse>

    @POST("api/v1/auth/identity-proof")
    suspend fun verifyIdentityProof(@Body body: Map<String, String>): Response<IdentityProofResponse>

    @POST("api/v1/auth/device-security")
    suspend fun deviceSecurity(@Body body: DeviceSecurityBody): Response<DeviceSecurityResponse>

    /**
     * This fixed header is added to every register request on top of any headers set elsewhere in
     * the client, and a caller cannot drop it per call.
     */
    @Headers("X-LetsTalkh-Signup: 2")
    @POST("api/v1/register")
    suspend fun registerIdentity(@Body request: RegisterRequest): Response<RegisterResponse>

    /**
     * The file part has no name here because the caller builds it with its own form name and
     * filename. Any optional part or header left null is left out of the request entirely rather
     * than sent empty, so a caller supplies only what a given upload needs.
     */
    @Multipart
    @POST("api/v1/media")
    suspend fun uploadMedia(
        @Part file: MultipartBody.Part,
        @Part("user_id") userId: RequestBody,
        @Part("ephemeral") ephemeral: RequestBody? = null,
        @Part("expires_at") expiresAt: RequestBody? = null,
        @Header("X-Upload-ID") uploadId: String? = null,
        @Header("X-Content-SHA256") contentHash: String? = null,
        @Header("X-Delete-Token") deleteToken: String? = null,
        @Header("X-LetsTalkh-Media-Purpose") purpose: String? = null
    ): Response<MediaUploadResponse>

    /**
     * Opens a resumable upload under a caller-chosen id, which the append, finish and cancel calls
     * below must reuse unchanged. The Unit body is discarded, so only the status tells whether the
     * upload was accepted.
     */
    @PUT("api/v1/media-uploads/{id}")
    suspend fun beginMediaUpload(
        @Path("id") id: String,
        @Body description: ResumableMediaUpload
    ): Response<Unit>

    /**
     * Each chunk carries its offset as a decimal header value, for example Upload-Offset: 2097152
     * for a chunk that follows two 1048576-byte chunks. A Long keeps offsets above 2147483647
     * representable, which an Int would overflow for files past 2 GiB.
     */
    @PATCH("api/v1/media-uploads/{id}")
    suspend fun appendMediaUpload(
        @Path("id") id: String,
        @Header("Upload-Offset") offset: Long,
        @Body body: RequestBody
    ): Response<Unit>

    /**
     * Completes the upload against the given digest header and returns the same response type as
     * the one-shot multipart upload, so both paths end in the same result.
     */
    @POST("api/v1/media-uploads/{id}")
    suspend fun finishMediaUpload(
        @Path("id") id: String,
        @Header("X-Content-SHA256") digest: String
    ): Response<MediaUploadResponse>

    @DELETE("api/v1/media-uploads/{id}")
    suspend fun cancelMediaUpload(
        @Path("id") id: String
    ): Response<Unit>

    @POST("api/v1/media/{id}/consume")
    suspend fun consumeMedia(
        @Path("id") id: String,
        @Body body: Map<String, String>
    ): Response<Unit>

    @POST("api/v1/prekeys")
    suspend fun uploadPreKeys(@Body request: PreKeyUploadRequest): Response<PreKeyUploadResponse>

    /**
     * Retrofit URL-encodes the user id before placing it in the path, so a value containing a
     * slash is sent as %2F instead of adding a path segment.
     */
    @GET("api/v1/prekeys/{userId}")
    suspend fun fetchPreKeyBundle(@Path("userId") userId: String): Response<PreKeyBundleResponse>

    @GET("api/v1/prekeys/{userId}/count")
    suspend fun getPreKeyCount(@Path("userId") userId: String): Response<PreKeyCountResponse>

    @POST("api/v1/groups")
    suspend fun createGroup(@Body request: CreateGroupRequestBody): Response<CreateGroupResponseBody>

    @GET("api/v1/groups/{group_id}")
    suspend fun getGroupInfo(@Path("group_id") groupId: String): Response<GroupInfoResponseBody>

    /**
     * Leaving a group is a DELETE with the pin passed as a query parameter, so the pin appears in
     * the request URL.
     */
    @DELETE("api/v1/groups/{group_id}")
    suspend fun exitGroup(
        @Path("group_id") groupId: String,
        @Query("pin") pin: String
    ): Response<GenericGroupResponse>

    @GET("api/v1/groups/my")
    suspend fun getMyGroups(@Query("pin") pin: String): Response<MyGroupsResponseBody>

    @PUT("api/v1/groups/{group_id}/admin")
    suspend fun changeGroupAdmin(
        @Path("group_id") groupId: String,
        @Body request: ChangeGroupAdminBody
    ): Response<GenericGroupResponse>

    @PUT("api/v1/groups/{group_id}")
    suspend fun updateGroup(
        @Path("group_id") groupId: String,
        @Body request: UpdateGroupRequestBody
    ): Response<GenericGroupResponse>

    @PUT("api/v1/groups/{group_id}/settings")
    suspend fun updateGroupSettings(
        @Path("group_id") groupId: String,
        @Body request: UpdateGroupSettingsBody
    ): Response<GenericGroupResponse>

    @GET("api/v1/groups/{group_id}/settings")
    suspend fun getGroupSettings(@Path("group_id") groupId: String): Response<GroupSettingsResponseBody>

    @POST("api/v1/groups/{group_id}/members")
    suspend fun addGroupMembers(
        @Path("group_id") groupId: String,
        @Body request: AddGroupMembersBody
    ): Response<GenericGroupResponse>

    /**
     * Both ids are encoded into the path, and the member is named by pin rather than by a user id.
     */
    @DELETE("api/v1/groups/{group_id}/members/{pin}")
    suspend fun removeGroupMember(
        @Path("group_id") groupId: String,
        @Path("pin") pin: String
    ): Response<GenericGroupResponse>

    @PUT("api/v1/groups/{group_id}/members/{pin}/role")
    suspend fun setGroupMemberRole(
        @Path("group_id") groupId: String,
        @Path("pin") pin: String,
        @Body body: MemberRoleBody
    ): Response<GenericGroupResponse>

    @POST("api/v1/groups/{group_id}/request/respond")
    suspend fun respondToGroupRequest(
        @Path("group_id") groupId: String,
        @Body request: RespondToGroupRequestBody
    ): Response<GenericGroupResponse>

    // ── Communities ──

    @GET("api/v1/communities")
    suspend fun getCommunities(): Response<CommunitiesBody>

    @GET("api/v1/communities/{id}")
    suspend fun getCommunity(@Path("id") id: String): Response<CommunityDetailsBody>

    /**
     * Reuses the my-groups response shape, so eligible groups arrive as GroupDto entries with a
     * count.
     */
    @GET("api/v1/communities/{id}/eligible-groups")
    suspend fun getEligibleCommunityGroups(@Path("id") id: String): Response<MyGroupsResponseBody>

    @POST("api/v1/communities")
    suspend fun createCommunity(@Body body: CommunityEditBody): Response<CommunityDto>

    @PUT("api/v1/communities/{id}")
    suspend fun updateCommunity(@Path("id") id: String, @Body body: CommunityEditBody): Response<GenericGroupResponse>

    @DELETE("api/v1/communities/{id}")
    suspend fun deleteCommunity(@Path("id") id: String): Response<GenericGroupResponse>

    @POST("api/v1/communities/{id}/groups")
    suspend fun linkCommunityGroup(@Path("id") id: String, @Body body: CommunityGroupBody): Response<GenericGroupResponse>

    @DELETE("api/v1/communities/{id}/groups/{group}")
    suspend fun unlinkCommunityGroup(@Path("id") id: String, @Path("group") groupId: String): Response<GenericGroupResponse>

    /**
     * Reuses the group member body, so community invites and group additions share one request
     * shape.
     */
    @POST("api/v1/communities/{id}/members")
    suspend fun inviteCommunityMembers(@Path("id") id: String, @Body body: AddGroupMembersBody): Response<GenericGroupResponse>

    @DELETE("api/v1/communities/{id}/members/{pin}")
    suspend fun removeCommunityMember(@Path("id") id: String, @Path("pin") pin: String): Response<GenericGroupResponse>

    /**
     * Shares MemberRoleBody with group role changes; the role string is passed through without any
     * check here.
     */
    @PUT("api/v1/communities/{id}/members/{pin}/role")
    suspend fun setCommunityRole(@Path("id") id: String, @Path("pin") pin: String, @Body body: MemberRoleBody): Response<GenericGroupResponse>

    @POST("api/v1/communities/{id}/respond")
    suspend fun respondCommunity(@Path("id") id: String, @Body body: CommunityAcceptBody): Response<GenericGroupResponse>

    @POST("api/v1/communities/{id}/groups/{group}/join")
    suspend fun joinCommunityGroup(@Path("id") id: String, @Path("group") groupId: String): Response<GenericGroupResponse>

    @POST("api/v1/contacts/request")
    suspend fun sendContactRequest(@Body request: SendContactRequestBody): Response<SendContactRequestResponse>

    @GET("api/v1/contacts/requests")
    suspend fun getContactRequests(
        @Query("user_pin") userPin: String,
        @Query("type") type: String
    ): Response<ContactRequestsListResponse>

    /**
     * Unlike the String ids used for groups and communities, this request id is an Int, written
     * into the path in decimal form.
     */
    @POST("api/v1/contacts/request/{id}/respond")
    suspend fun respondToContactRequest(
        @Path("id") requestId: Int,
        @Body request: RespondToRequestBody
    ): Response<RespondToRequestResponse>

    @GET("api/v1/presence/{userId}")
    suspend fun getPresence(
        @Path("userId") userId: String,
        @Query("requester_id") requesterId: String
    ): Response<PresenceResponse>

    @GET("api/v1/calls/ice")
    suspend fun getCallIceConfig(): Response<CallIceConfig>

    @POST("api/v1/contacts/block")
    suspend fun blockContact(@Body body: BlockContactBody): Response<BlockContactResponse>

    @POST("api/v1/contacts/unblock")
    suspend fun unblockContact(@Body body: BlockContactBody): Response<BlockContactResponse>

    @GET("api/v1/contacts/blocked")
    suspend fun getBlockedContacts(): Response<BlockedAccountsResponse>

    @POST("api/v1/reports")
    suspend fun reportChat(@Body body: ChatReportBody): Response<ChatReportResponse>

    /**
     * Takes a prebuilt RequestBody, so the converter is bypassed and the caller decides both the
     * bytes and the content type.
     */
    @POST("api/v1/reports/verified")
    suspend fun reportVerifiedMessage(@Body body: RequestBody): Response<ChatReportResponse>

    @GET("api/v1/reports/verified/{id}")
    suspend fun verifiedReportStatus(@Path("id") id: String): Response<ChatReportResponse>

    @GET("api/v1/pin/check")
    suspend fun checkPinAvailability(@Query("pin") pin: String): Response<PinCheckResponse>

    @GET("api/v1/pin/lookup")
    suspend fun lookupPin(@Query("pin") pin: String, @Query("requester_pin") requesterPin: String): Response<PinLookupResponse>

    /**
     * A null requester pin drops the query parameter from the URL instead of sending an empty
     * value; the optional order on the elite membership call behaves the same way.
     */
    @GET("api/v1/contacts/profile/{pin}")
    suspend fun getPublicProfile(@Path("pin") pin: String, @Query("requester_pin") requesterPin: String? = null): Response<PublicProfileResponse>

    @PUT("api/v1/me/profile")
    suspend fun updateMyProfile(@Body body: UpdateProfileRequest): Response<UpdateProfileResponse>

    /**
     * The delete request travels as a POST body, and the Unit body is discarded, so success is
     * read from the status alone.
     */
    @POST("api/v1/me/delete")
    suspend fun deleteAccount(@Body body: DeleteAccountRequest): Response<Unit>

    @GET("api/v1/me/settings")
    suspend fun getAccountSettings(): Response<AccountSettings>

    @GET("api/v1/app-config")
    suspend fun getAppConfiguration(): Response<AppConfiguration>

    @PUT("api/v1/me/upgrade-referral")
    suspend fun saveUpgradeReferral(@Body body: Map<String, String>): Response<Unit>

    @GET("api/v1/me/elite")
    suspend fun getEliteMembership(@Query("order") order: String? = null): Response<EliteMembership>

    @POST("api/v1/me/elite/checkout")
    suspend fun startEliteCheckout(@Body body: Map<String, String>): Response<EliteCheckoutSession>

    @PUT("api/v1/me/settings")
    suspend fun updateAccountSettings(@Body body: AccountSettingsUpdate): Response<AccountSettings>

    @POST("api/v1/app/open")
    suspend fun reportFirstOpen(): Response<Unit>

    /**
     * Hits the same endpoint as getAccountSettings. The only difference is the
     * RecoverySettingsSession object attached as an OkHttp request tag, which is never sent over
     * the wire but can be read by interceptors through the request's tag lookup for that class.
     */
    @GET("api/v1/me/settings")
    suspend fun getRecoveryAccountSettings(
        @Tag session: RecoverySettingsSession
    ): Response<AccountSettings>
}
