/*
 * Builds and holds the single OkHttpClient and the Retrofit instance that API service interfaces
 * are created from. The init block runs once, on first access: it assembles the interceptor chain,
 * including a shared parameter interceptor that stamps device, build and login fields onto
 * requests, then binds Retrofit to COMMON_HOST. Requests pass through the interceptors in the
 * order they are added, so the path prefix is applied first and the per-request host swap near the
 * end. setBaseUrl later swaps only the Retrofit instance, keeps the same client, and broadcasts
 * the new base URL to ObservableChangHost observers and NetworkManager.
 */
package com.talbera.basic.data.network

import com.talbera.basic.AppBuildConfig
import com.talbera.basic.HostUrlUtil
import com.talbera.basic.PrivInfo
import com.talbera.basic.SingletonHolder
import com.talbera.basic.data.http.interceptor.ApiEncryptInterceptor
import com.talbera.basic.data.http.interceptor.CompactHttpLoggingInterceptor
import com.talbera.basic.data.http.interceptor.DynamicTimeoutInterceptor
import com.talbera.basic.data.http.interceptor.GlobalApiParamInterceptor
import com.talbera.basic.data.network.error.API_ERROR
import com.talbera.basic.data.network.error.NoNetWorkException
import com.talbera.basic.data.network.gson.CustomGsonConverterFactory
import com.talbera.basic.global.HttpConfig
import com.talbera.basic.utils.UserInfoOperationUtil
import com.talbera.bizlibrary.utils.NetworkUtil
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.MMKVUtil
import com.talbera.network.NetworkManager

import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import retrofit2.Retrofit

object HttpManager {

    /**
     * Replaced by setBaseUrl; services created earlier stay bound to the instance they came from.
     */
    private var mRetrofit: Retrofit
    private var okHttpClient: OkHttpClient
    /**
     * Assigned during init through getParamsInterceptor, so the setter methods below can mutate
     * its maps once HttpManager has been touched.
     */
    private lateinit var paramsInterceptor: GlobalApiParamInterceptor

    /**
     * Getter-only, so each read builds a new interceptor; it is read once, when the client is
     * built.
     */
    private val apiEncryptInterceptor: ApiEncryptInterceptor
        get() = ApiEncryptInterceptor.Builder()
            .build()

    /**
     * Client must exist before Retrofit is built, because Retrofit takes it as its call factory.
     */
    init {
        Clog.d("AppBuildConfig.CU_ID", "HttpManager init")
        okHttpClient = initOkHttpClient()
        mRetrofit = Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(HostUrlUtil.toRetrofitBaseUrl(AppBuildConfig.COMMON_HOST))
            .addConverterFactory(CustomGsonConverterFactory.create())
            .build()
    }

    /**
     * 获取通用参数拦截器
     */
    private fun getParamsInterceptor(): GlobalApiParamInterceptor {
        Clog.d("AppBuildConfig", "HttpManager getParamsInterceptor HttpConfig.CUID：" + AppBuildConfig.CU_ID)
        // CU_ID must be non-null here or the !! throws; an empty value falls back to the
        // device-derived CUID.
        var cuid = AppBuildConfig.CU_ID!!
        if (cuid.isEmpty()) {
            cuid = PrivInfo.getUniqueCUID(SingletonHolder.APPLICATION)
        }
        //通用公共参数拦截器
        paramsInterceptor = GlobalApiParamInterceptor.Builder()
            .addPostQueryParam("clientType", HttpConfig.CLIENT_TYPE)
            .addPostQueryParam("cid", HttpConfig.CLIENT_ID)
            .addPostQueryParam("cver", AppBuildConfig.VERSION_CODE.toString())
            .addPostQueryParam("cuid", cuid)
            .addPostQueryParam("chnl", AppBuildConfig.CHANNEL_CODE)
            .addPostQueryParam("sysVersion", HttpConfig.SYS_VERSION)
            .addPostQueryParam("brandVersion", HttpConfig.BRAND_VERSION)
            .addPostQueryParam("phoneImei", HttpConfig.IMEI)
            .addPostQueryParam("ts", HttpConfig.TIMERS)
            .addPostQueryParam("brand", HttpConfig.MOBILE_BRAND)
            .addPostQueryParam("mdl", HttpConfig.MOBILE_MODEL)
            .addGetQueryParam("clientType", HttpConfig.CLIENT_TYPE)
            .addGetQueryParam("cid", HttpConfig.CLIENT_ID)
            .addGetQueryParam("cver", AppBuildConfig.VERSION_CODE.toString())
            .addGetQueryParam("cuid", cuid)
            .addGetQueryParam("chnl", AppBuildConfig.CHANNEL_CODE)
            .addGetQueryParam("sysVersion", HttpConfig.SYS_VERSION)
            .addGetQueryParam("brandVersion", HttpConfig.BRAND_VERSION)
            .addGetQueryParam("phoneImei", HttpConfig.IMEI)
            .addGetQueryParam("ts", HttpConfig.TIMERS)
            .addGetQueryParam("brand", HttpConfig.MOBILE_BRAND)
            .addGetQueryParam("mdl", HttpConfig.MOBILE_MODEL)
            .build()
        // Login state is read only once, when the client is built; later logins must push userId
        // and the token through the setter methods.
        val isUserNotLogin = UserInfoOperationUtil.isUserNotLogin()
        if (!isUserNotLogin) {
            paramsInterceptor.postQueryParamsMap.put("userId", MMKVUtil.decodeLong("userId", 0L).toString())
            paramsInterceptor.headerParamsMap.put(
                "Authorization",
                "Bearer ${MMKVUtil.decodeString("token", "")}"
            )
        }
        return paramsInterceptor
    }

    /**
     * 初始化OkHttpClient
     */
    private fun initOkHttpClient(): OkHttpClient {
        // https uses OkHttp's default certificate and host name checks.
        val builder = OkHttpClient.Builder()
        // Application interceptors run in this order, so the logger sees the prefixed,
        // parameterised request but not the host swap, and the offline check fires after logging.
        val okHttpClient = builder
            .addInterceptor(pathPrefixInterceptor)
            .addInterceptor(getParamsInterceptor())
            .addInterceptor(apiEncryptInterceptor)
            .addInterceptor(getLoggerInterceptor())
            .addInterceptor(getNetworkStatusInterceptor())
            .addInterceptor(getChangeBaseUrlInterceptor())
            .addInterceptor(DynamicTimeoutInterceptor())
            .connectTimeout(7000, TimeUnit.MILLISECONDS)
            .readTimeout(20000, TimeUnit.MILLISECONDS)
            .writeTimeout(10000, TimeUnit.MILLISECONDS)
            .connectionPool(ConnectionPool(5, 1, TimeUnit.MINUTES))
            .retryOnConnectionFailure(true)
            .build()
        // Builds a second client from the same builder, carrying the same interceptors and
        // timeouts, for NetworkManager.
        NetworkManager.Config()
            .setApplication(SingletonHolder.APPLICATION)
            .setBaseUrl(HostUrlUtil.toRetrofitBaseUrl(AppBuildConfig.COMMON_HOST))
            .setLogEnabled(Clog.isLogSwitch())
            .setOkHttpClient(builder.build())
            .build()
        return okHttpClient
    }

    /**
     * log信息拦截器
     */
    private fun getLoggerInterceptor(): Interceptor {
        return CompactHttpLoggingInterceptor()
    }

    /**
     * 网络状态拦截器
     */
    private fun getNetworkStatusInterceptor(): Interceptor {
        return Interceptor { chain ->
            val isConnected = NetworkUtil.isConnected(SingletonHolder.APPLICATION)
            // Throwing here stops the chain, so no connection is attempted while offline.
            if (!isConnected) throw NoNetWorkException(API_ERROR.HTTP_NETWORK_ERROR)
            chain.proceed(chain.request())
        }
    }

    /**
     * 动态切換域名
     */
    private fun getChangeBaseUrlInterceptor(): Interceptor {
        return object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                // 获取request
                val request = chain.request()
                // 从request中获取原有的HttpUrl实例oldHttpUrl
                val oldHttpUrl = request.url
                // 获取request的创建者builder
                val builder = request.newBuilder()
                // 获取url的header “domain”
                val headerValues = request.headers("domain")
                // Only the first "domain" value picks the host, and the header is stripped so it
                // is not sent to the server.
                if (headerValues != null && headerValues.size > 0) {
                    // 该处使用request.newBuilder()创建的builder对原有对象url没有任何影响
                    builder.removeHeader("domain")
                    // 获取url header “domain”所对应url的域名并解析成HttpUrl
                    val newBaseUrl = when (headerValues[0]) {
                        "core_host" -> AppBuildConfig.CORE_HOST.toHttpUrlOrNull()

                        "report_host" -> AppBuildConfig.REPORT_HOST.toHttpUrlOrNull()

                        "pay_host" -> AppBuildConfig.PAY_HOST.toHttpUrlOrNull()

                        "command_host" -> AppBuildConfig.COMMAND_HOST.toHttpUrlOrNull()

                        else -> AppBuildConfig.COMMON_HOST.toHttpUrlOrNull()
                    } ?: return chain.proceed(request)

                    // 重建新的HttpUrl，需要重新设置的url部分
                    val newHttpUrl = oldHttpUrl.newBuilder()
                        .scheme(newBaseUrl.scheme)//http协议如：http或者https
                        .host(newBaseUrl.host) //主机地址
                        .port(newBaseUrl.port) //端口
                        .build()
                    // 获取处理后新的newRequest
                    val newRequest = builder
                        .url(newHttpUrl)
                        .build()
                    return chain.proceed(newRequest)
                } else {
                    return chain.proceed(request)
                }
            }
        }
    }

    /**
     * Getter-only with no backing field, so the init block can use it even though it is declared
     * later.
     */
    private val pathPrefixInterceptor: Interceptor
        get() {
            return Interceptor { chain ->
                val originalRequest = chain.request()
                val pathPrefix = AppBuildConfig.BASE_PATH_PREFIX
                if (pathPrefix.isNullOrEmpty()) {
                    // 如果没有设置路径前缀，直接继续请求
                    return@Interceptor chain.proceed(originalRequest)
                }

                // 确保前缀以 / 开头，但不以 / 结尾
                val normalizedPrefix = pathPrefix.trimEnd('/').let {
                    // Normalisation example: "api/" becomes "api" and then "/api".
                    if (it.startsWith("/")) it else "/$it"
                }

                // 获取原始URL
                val originalUrl = originalRequest.url
                val originalPath = originalUrl.encodedPath

                // 检查路径是否已经包含前缀，避免重复添加
                val newPath = if (originalPath.startsWith("$normalizedPrefix/") || originalPath == normalizedPrefix) {
                    originalPath
                } else {
                    "$normalizedPrefix$originalPath"
                }

                // 如果路径没有变化，继续原请求
                if (newPath == originalPath) {
                    return@Interceptor chain.proceed(originalRequest)
                }

                // 构建新的URL
                val newUrl = originalUrl.newBuilder()
                    .encodedPath(newPath)
                    .build()

                // 创建新的请求
                val newRequest = originalRequest.newBuilder()
                    .url(newUrl)
                    .build()

                // 继续请求
                chain.proceed(newRequest)
            }
        }


    /**
     * 设置baseurl时一定要以 "/" 结束
     */
    fun setBaseUrl(baseUrl: String) {
        // The parameter is normalised the same way as COMMON_HOST in init before Retrofit sees it.
        val baseUrl = HostUrlUtil.toRetrofitBaseUrl(baseUrl)
        // Same client and converter as init, so interceptors and timeouts carry over; only the
        // base URL changes.
        mRetrofit = Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(baseUrl)
            .addConverterFactory(CustomGsonConverterFactory.create())
            .build()
        // Observers receive the normalised URL, not the raw argument.
        ObservableChangHost.host = baseUrl
        ObservableChangHost.notifyObservers()
        NetworkManager.getInstance().setBaseUrl(baseUrl)
    }

    fun <T> create(apiService: Class<T>): T {
        // Uses whichever Retrofit instance is current, so call this after setBaseUrl to get the
        // new host.
        return mRetrofit.create(apiService)
    }

    fun setHeaderInterceptor(key: String?, value: String?) {
        // Mutates the shared interceptor in place, so the header applies to every later request on
        // this client.
        paramsInterceptor.headerParamsMap.put(key, value)
    }

    fun setParamsInterceptor(key: String?, value: String?) {
        // Writes both the POST map and the query map, unlike setPostParamsInterceptor, which
        // touches only the POST map.
        paramsInterceptor.postQueryParamsMap.put(key, value)
        paramsInterceptor.queryParamsMap.put(key, value)
    }

    fun setPostParamsInterceptor(key: String?, value: String?) {
        paramsInterceptor.postQueryParamsMap.put(key, value)
    }
}
