/*
 * Shared in the app's OkHttp client, so setting token affects every later request.
 */
package top.beltanix.cyrene.data.remote

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds "Authorization: Bearer <token>" while a token is set.
 */
class AuthInterceptor : Interceptor {
    @Volatile
    var token: String? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        // Read once, so a concurrent write cannot slip in between the blank check and the header.
        val current = token
        val request = if (current.isNullOrBlank()) chain.request()
        else chain.request().newBuilder().header("Authorization", "Bearer $current").build()
        return chain.proceed(request)
    }
}
