/*
 * Retrofit interface for the backend: login and profile, sessions and their messages, file upload,
 * and IoT devices. Each call is a suspend function returning a raw Response, so a non-2xx status
 * does not throw. Callers check isSuccessful and a possibly null body themselves, and network
 * failures still throw. AuthInterceptor in the shared client adds the bearer header.
 */
package top.beltanix.cyrene.data.remote

import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import top.beltanix.cyrene.data.remote.dto.AuthRequest
import top.beltanix.cyrene.data.remote.dto.AuthResponse
import top.beltanix.cyrene.data.remote.dto.CreateSessionRequest
import top.beltanix.cyrene.data.remote.dto.DeviceDto
import top.beltanix.cyrene.data.remote.dto.FileUploadResponse
import top.beltanix.cyrene.data.remote.dto.IoTControlRequest
import top.beltanix.cyrene.data.remote.dto.ProfileResponse
import top.beltanix.cyrene.data.remote.dto.SessionDto
import top.beltanix.cyrene.data.remote.dto.SessionListResponse
import top.beltanix.cyrene.data.remote.dto.SessionMessagesResponse

/**
 * Backend REST API. Paths are relative; DynamicUrlInterceptor points them at the stored base URL.
 */
interface ApiService {
    @POST("api/v1/auth/login")
    suspend fun login(@Body request: AuthRequest): Response<AuthResponse>

    @GET("api/v1/auth/profile")
    suspend fun getProfile(): Response<ProfileResponse>

    @GET("api/v1/sessions")
    suspend fun getSessions(): Response<SessionListResponse>

    @POST("api/v1/sessions")
    suspend fun createSession(@Body request: CreateSessionRequest): Response<SessionDto>

    /**
     * The body is read as Unit, so only the status code tells whether the delete succeeded.
     */
    @DELETE("api/v1/sessions/{id}")
    suspend fun deleteSession(@Path("id") id: String): Response<Unit>

    @GET("api/v1/sessions/{id}/messages")
    suspend fun getSessionMessages(@Path("id") id: String): Response<SessionMessagesResponse>

    /**
     * Sent as multipart form data. The caller builds the one part, including its field name and
     * media type.
     */
    @Multipart
    @POST("api/v1/files")
    suspend fun uploadFile(@Part file: MultipartBody.Part): Response<FileUploadResponse>

    @GET("api/v1/iot/devices")
    suspend fun getDevices(): Response<List<DeviceDto>>

    @POST("api/v1/iot/devices/{id}/control")
    suspend fun controlDevice(@Path("id") id: String, @Body request: IoTControlRequest): Response<DeviceDto>
}
