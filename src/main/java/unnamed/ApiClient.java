/*
 * Holds one process-wide Retrofit client with Gson bodies and RxJava 3 call adapters over a fixed
 * base URL. init must run first; until then getInstance reports the problem and returns null.
 * create turns a service interface into a Retrofit proxy backed by one OkHttp client with fixed
 * timeouts and an interceptor chain.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /**
     * Volatile so the double-checked lock in init publishes a fully built client to other threads.
     */
    public static volatile ApiClient instance;
    public final Retrofit retrofit;
    /**
     * 获取单例实例
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            Diagnostics.report("ApiClient not initialized. Call ApiClient.init() first.");
            return null;
        }
        return instance;
    }

    /**
     * Later calls do nothing, so the isDebug of the first call holds for the whole process.
     */
    public static void init(boolean isDebug) {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient(isDebug);
                }
            }
        }
    }
    public ApiClient(boolean isDebug) {
        OkHttpClient httpClient = createHttpClient(isDebug);

        retrofit = new Retrofit.Builder()
                .baseUrl("https://admin.example/index/")
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build();
    }
    public final OkHttpClient createHttpClient(boolean isDebug) {
        // Interceptors run in the order added, with the cache interceptor last and only in debug
        // mode.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(15000, TimeUnit.MILLISECONDS)  // 连接超时
                .readTimeout(30000, TimeUnit.MILLISECONDS)   // 读取超时
                .writeTimeout(30000, TimeUnit.MILLISECONDS)   // 写入超时
                .addInterceptor(new BackendHost())
                .addInterceptor(new LoggingInterceptor())
                .addInterceptor(new UnauthorizedInterceptor());

        if (isDebug) {
            builder.addInterceptor(new CacheInterceptor());
        }


        return builder.build();
    }

    public <T> T create(Class<T> clazz) {
        return retrofit.create(clazz);
    }

}
