package org.meldaren.emassa.network

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Cliente singleton para Retrofit.
 * Incluye interceptor de Auth y logging HTTP.
 */
object ApiClient {

    /** URL base para la API de EmasSA (la propiedad emassa.api.url la cambia, p. ej. a un servidor local). */
    private val BASE_URL = System.getProperty("emassa.api.url") ?: "https://server.example/api/"

    /** URL raíz de la web, usada para la API de versiones (propiedad emassa.web.url). */
    private val DASHBOARD_URL = System.getProperty("emassa.web.url") ?: "https://server.example/"

    /** Moshi para parsear JSON con soporte Kotlin */
    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /** Instancia única del cliente Retrofit */
    private var retrofitInstance: Retrofit? = null
    
    /** Instancia única del cliente Retrofit para el Dashboard */
    private var dashboardRetrofitInstance: Retrofit? = null

    /**
     * Obtiene o crea la instancia singleton de Retrofit configurada con Auth y Logging.
     *
     * @param context Contexto para el interceptor de autenticación.
     * @return Instancia configurada de Retrofit.
     */
    fun create(context: Context): Retrofit {
        // Built once and reused; the context from the first call stays with AuthInterceptor, and
        // contexts passed later are ignored.
        if (retrofitInstance == null) {
            val clientBuilder = OkHttpClient.Builder()
                .addInterceptor(AuthInterceptor(context))
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)

            // El logging es opcional; un fallo al crearlo se ignora
            runCatching {
                val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY }
                clientBuilder.addInterceptor(logging)
            }

            val client = clientBuilder.build()

            // BASE_URL must end with a slash, so relative paths like "activities" resolve under
            // /api/ rather than replacing its last segment.
            retrofitInstance = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
        }
        // Cannot be null here, since the branch above assigns it whenever it was null.
        return retrofitInstance!!
    }

    /**
     * Obtiene la interfaz de la API de versiones.
     * Se usa un cliente Retrofit separado que apunta a la raíz de la web.
     *
     * @return Interfaz de VersionApi configurada con la baseUrl de la web.
     */
    fun getVersionApi(): VersionApi {
        // A separate client without AuthInterceptor, so version requests go out without whatever
        // that interceptor adds.
        if (dashboardRetrofitInstance == null) {
            val clientBuilder = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)

            // El logging es opcional; un fallo al crearlo se ignora
            runCatching {
                val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY }
                clientBuilder.addInterceptor(logging)
            }

            val client = clientBuilder.build()

            // The root URL means VersionApi paths resolve against the site root, not /api/.
            dashboardRetrofitInstance = Retrofit.Builder()
                .baseUrl(DASHBOARD_URL)
                .client(client)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
        }
        // The Retrofit instance is shared, but a new VersionApi proxy is created on every call.
        return dashboardRetrofitInstance!!.create(VersionApi::class.java)
    }
}
