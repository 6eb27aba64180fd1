/*
 * Lets the server address change at run time without rebuilding Retrofit; setBaseUrl swaps the
 * base that later requests read.
 */
package top.beltanix.cyrene.data.remote

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response
import top.beltanix.cyrene.BuildConfig

/**
 * Sends each request to the current base URL, keeping the request's own path and query.
 */
class DynamicUrlInterceptor : Interceptor {
    @Volatile
    private var baseUrl = BuildConfig.BASE_URL.toHttpUrlOrNull()

    fun setBaseUrl(url: String) {
        // A string that does not parse is ignored, and the previous base stays.
        url.toHttpUrlOrNull()?.let { baseUrl = it }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val base = baseUrl ?: return chain.proceed(chain.request())
        val original = chain.request().url
        // With base path /x/ and request path /api/v1/sessions, trimming gives /x and the result
        // /x/api/v1/sessions, with no double slash.
        val basePath = base.encodedPath.trimEnd('/')
        val url = original.newBuilder()
            .scheme(base.scheme)
            .host(base.host)
            .port(base.port)
            .encodedPath(basePath + original.encodedPath)
            .build()
        return chain.proceed(chain.request().newBuilder().url(url).build())
    }
}
