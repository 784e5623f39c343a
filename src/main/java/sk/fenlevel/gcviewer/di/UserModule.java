/*
 * Supplies the per-user network chain: a Retrofit client for the Garmin Connect proxy, the
 * GarminConnectService generated from it, and a GarminConnectApi that wraps that service with the
 * app and account id. Every binding is @PerUser, so one UserComponent holds a single instance of
 * each, and the service and the API share the same client and its cookies.
 */
package sk.fenlevel.gcviewer.di;

import dagger.Provides;

import java.net.CookieManager;
import java.net.CookiePolicy;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.services.GarminConnectApi;
import sk.fenlevel.gcviewer.services.GarminConnectService;

@dagger.Module
public class UserModule
{
    private GCViewerApp mApp;
    private long mAccountId;

    public UserModule(GCViewerApp app, long accountId)
    {
        this.mApp = app;
        this.mAccountId = accountId;
    }

    @Provides
    @PerUser
    public Retrofit provideGarminRetrofit()
    {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        // Accepting all cookies into this in-memory manager lets session cookies carry over
        // between calls made through the client.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(cookieManager))
                .addInterceptor(httpLoggingInterceptor)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();

        return new Retrofit.Builder()
                .baseUrl("https://connect.garmin.com/proxy/")
                .client(okHttpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
    }

    @Provides
    @PerUser
    public GarminConnectService provideGarminService(Retrofit retrofit)
    {
        return retrofit.create(GarminConnectService.class);
    }

    @Provides
    @PerUser
    public GarminConnectApi provideGarminConnect(GarminConnectService service)
    {
        return new GarminConnectApi(mApp, mAccountId, service);
    }
}
