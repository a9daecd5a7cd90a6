/*
 * Retrofit interface for the help, camera, feed, talk, weather, geocoding and request-closing
 * endpoints. Each call is a suspend function returning Response, so non-2xx replies arrive as
 * values the caller must check rather than as exceptions, while network failures still throw.
 */
package org.pelbevo.autohelpvrn

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    /**
     * Paths begin with a slash, so Retrofit resolves them from the host root and drops any path
     * segment in the base URL.
     */
    @POST("/api/help")
    suspend fun sendHelpRequest(@Body request: HelpRequest): Response<ApiResponse>

    @GET("/api/ping")
    suspend fun pingDevice(@Query("device_id") deviceId: String): Response<ApiResponse>

    /**
     * A null street is left out of the query string, so the default requests cameras without a
     * street filter.
     */
    @GET("/api/cameras")
    suspend fun getCameras(@Query("street") street: String? = null): Response<CamerasResponse>

    @GET("/api/cameras_history")
    suspend fun getCamerasHistory(): Response<CameraHistoryResponse>

    /**
     * Offset paging: the defaults fetch the first 50 items, and the next page uses offset 50.
     */
    @GET("/api/feed")
    suspend fun getFeed(@Query("limit") limit: Int = 50, @Query("offset") offset: Int = 0): Response<FeedResponse>
    @GET("/api/photos")
    suspend fun getPhotos(@Query("id") id: String): Response<PhotosResponse>
    @GET("/api/talk_photos")
    suspend fun getTalkPhotos(@Query("talk_id") talkId: String): Response<PhotosResponse>
    @GET("/api/talks")
    suspend fun getTalks(): Response<TalksResponse>
    @POST("/api/talks/add")
    suspend fun addTalk(@Body request: AddTalkRequest): Response<ApiResponse>
    @POST("/api/talks/comment")
    suspend fun addTalkComment(@Body request: AddTalkCommentRequest): Response<ApiResponse>
    @POST("/api/talks/vote")
    suspend fun voteTalk(@Body request: VoteTalkRequest): Response<VoteTalkResponse>
    @GET("/api/weather_current")
    suspend fun getCurrentWeather(): Response<CurrentWeatherResponse>
    @GET("/api/geocode")
    suspend fun geocode(@Query("lat") lat: Double, @Query("lon") lon: Double): Response<GeocodeResponse>

    @GET("/api/my_requests")
    suspend fun getMyRequests(@Query("device_id") deviceId: String): Response<UserRequestsResponse>

    @POST("/api/request/close")
    suspend fun closeRequest(@Body request: CloseRequest): Response<ApiResponse>

    @GET("/api/weather_by_coords")
    suspend fun getWeatherByCoords(
        @Query("lat") lat: Double,
        @Query("lon") lon: Double
    ): Response<CurrentWeatherResponse>

    @POST("/api/talks/delete")
    suspend fun deleteTalk(@Body request: DeleteTalkRequest): Response<ApiResponse>
    /**
     * Body for closeRequest, naming the request and the device asking to close it.
     */
    data class CloseRequest(val request_id: String, val device_id: String)
}
