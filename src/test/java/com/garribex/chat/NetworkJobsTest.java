/*
 * Runs the app's network jobs against MockWebServers on 127.0.0.1. setUp empties CoreManager and
 * swaps HttpUtils' client for a copy that sends the config host to the OSS mock and resolves every
 * name locally. fetch serves one reply, runs DynamicConfigManager.fetchDynamicConfig and waits on
 * a latch, handing successes to MyApplication.onSuccess. The tests then check parsing, saving,
 * failure messages, host extraction, and which local port each HTTP, TCP, UDP and XMPP target
 * reaches.
 */
package com.garribex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garribex.chat.bean.ConfigBean;
import com.garribex.chat.ui.base.CoreManager;
import com.garribex.chat.util.DynamicConfigManager;
import com.garribex.chat.util.ECloudShieldHelper;
import com.garribex.chat.util.ECloudShieldHttpHelper;
import com.garribex.chat.util.ECloudShieldInterceptor;
import com.garribex.chat.util.ECloudShieldXmppHelper;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs of shared/JOBS.md, run through the MyApplication that Robolectric creates from the
 * manifest. The OSS server and the shield's local proxy ports are MockWebServers on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    private static final String CONFIG = "{\"resultCode\":1,\"data\":{\"apiUrl\":\"%s\","
            + "\"uploadUrl\":\"http://upload.test:8088/up\",\"downloadUrl\":\"%s\",\"enableECloudShield\":1}}";

    /**
     * Every mock started by serverOn is listed here and stopped in tearDown, so fixed ports such
     * as 8092 are free again for the next test.
     */
    private final List<MockWebServer> servers = new ArrayList<>();
    private MyApplication app;
    private MockWebServer oss;

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // CoreManager's field is static, so without this a config from an earlier test would
        // survive and break the null expectations in configHostsComeFromCurrentConfig.
        CoreManager.setConfig(null); // a new process holds no config yet
        oss = serverOn(0);
        // The app's client, its interceptor first, with OSS_CONFIG_URL and every name led to 127.0.0.1.
        OkHttpClient local = HttpUtils.getInstance().getOkHttpClient().newBuilder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    if (request.url().host().equals("config.example")) {
                        request = request.newBuilder().url(request.url().newBuilder()
                                .scheme("http").host("127.0.0.1").port(oss.getPort()).build()).build();
                    }
                    return chain.proceed(request);
                })
                .dns(host -> Collections.singletonList(InetAddress.getByName("127.0.0.1")))
                .build();
        // The copy keeps the app's interceptor at index 0 and appends the redirect after it, so
        // the shield interceptor runs first. DynamicConfigManager and get() both read this client.
        HttpUtils.getInstance().setOkHttpClient(local);
    }

    @After
    public void tearDown() throws Exception {
        for (MockWebServer server : servers) {
            server.shutdown();
        }
    }

    private MockWebServer serverOn(int port) throws Exception {
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), port);
        servers.add(server);
        return server;
    }

    /** Serves one OSS reply and fetches it with a callback that hands a success to the app. */
    private Object fetch(MockResponse reply) throws Exception {
        oss.enqueue(reply);
        // The latch and AtomicReference carry the callback's result back to the test thread, and
        // the 10-second await fails the test instead of letting it hang.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Object> result = new AtomicReference<>();
        DynamicConfigManager.fetchDynamicConfig(new DynamicConfigManager.ConfigCallback() {
            @Override
            public void onSuccess(ConfigBean config) {
                // Passing the config through the app's own onSuccess sets CoreManager just as the
                // start-up fetch would.
                app.onSuccess(config);
                result.set(config);
                done.countDown();
            }

            @Override
            public void onFailure(String error) {
                result.set(error);
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    private Object fetchConfig(String apiUrl, String downloadUrl) throws Exception {
        return fetch(new MockResponse().setBody(String.format(CONFIG, apiUrl, downloadUrl)));
    }

    private String get(String url) throws Exception {
        // Uses whatever client HttpUtils holds at call time, so the shield interceptor, the
        // redirect and the all-local DNS all apply. The response is closed once its body has been
        // read.
        try (Response response = HttpUtils.getInstance().getOkHttpClient()
                .newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        }
    }

    @Test
    public void appStartJoinsShieldInterceptorAndConfig() throws Exception {
        assertSame(app, MyApplication.getInstance());
        assertSame(app, MyApplication.getContext());
        assertNotNull(app.getECloudShieldApi());
        assertTrue(HttpUtils.getInstance().getOkHttpClient().interceptors().get(0) instanceof ECloudShieldInterceptor);

        fetchConfig("http://api.test:8092", "http://download.test:8089");
        AppConfig config = CoreManager.requireConfig(app);
        assertEquals("http://api.test:8092", config.apiUrl);
        assertEquals("http://upload.test:8088/up", config.uploadUrl);
        assertEquals("http://download.test:8089", config.downloadUrl);
        assertEquals(1, config.enableECloudShield);
    }

    @Test
    public void dynamicConfigFetchedParsedAndSaved() throws Exception {
        ConfigBean config = (ConfigBean) fetchConfig("http://api.test:8092", "http://download.test:8089");
        assertEquals("http://upload.test:8088/up", config.getUploadUrl());
        assertEquals("/1.json", oss.takeRequest().getPath());
        // A successful fetch saves the apiUrl, which getSavedConfigUrl reads back.
        assertEquals("http://api.test:8092", DynamicConfigManager.getSavedConfigUrl());

        oss.enqueue(new MockResponse().setBody(String.format(CONFIG, "http://sync.test", "")));
        assertEquals("http://sync.test", DynamicConfigManager.fetchDynamicConfigSync().getApiUrl());
        assertEquals("http://sync.test", DynamicConfigManager.getSavedConfigUrl());
    }

    @Test
    public void dynamicConfigFailuresReportedAndSavedUrlKept() throws Exception {
        fetchConfig("http://api.test:8092", "");
        // Each failure reaches onFailure with its own message. HTTP 500 names the status, and a
        // non-JSON body gives the parse-exception prefix. resultCode 0 and a missing data both
        // give the same parse-failure text.
        assertEquals("响应失败: 500", fetch(new MockResponse().setResponseCode(500)));
        assertTrue(((String) fetch(new MockResponse().setBody("<html>"))).startsWith("解析异常"));
        assertEquals("配置解析失败", fetch(new MockResponse().setBody("{\"resultCode\":0,\"data\":{\"apiUrl\":\"http://x.test\"}}")));
        assertEquals("配置解析失败", fetch(new MockResponse().setBody("{\"resultCode\":1}")));
        oss.enqueue(new MockResponse().setResponseCode(404));
        // The synchronous fetch reports an HTTP 404 as null rather than as a message.
        assertNull(DynamicConfigManager.fetchDynamicConfigSync());
        // An empty apiUrl still succeeds but leaves the saved one in place.
        assertTrue(fetchConfig("", "") instanceof ConfigBean);
        assertEquals("http://api.test:8092", DynamicConfigManager.getSavedConfigUrl());

        // A null callback is skipped on every path.
        oss.enqueue(new MockResponse().setBody(String.format(CONFIG, "http://quiet.test", "")));
        DynamicConfigManager.fetchDynamicConfig(null);
        // A null callback leaves nothing to wait on, so this polls the saved URL every 50 ms, at
        // most 200 times, or about 10 seconds.
        for (int i = 0; i < 200 && !"http://quiet.test".equals(DynamicConfigManager.getSavedConfigUrl()); i++) {
            Thread.sleep(50);
        }
        assertEquals("http://quiet.test", DynamicConfigManager.getSavedConfigUrl());
        // With no client in HttpUtils, a fetch with a null callback must return without throwing,
        // and a fetch with a callback reports the client-initialisation error.
        HttpUtils.getInstance().setOkHttpClient(null);
        DynamicConfigManager.fetchDynamicConfig(null);
        assertEquals("OkHttpClient初始化失败", fetch(new MockResponse()));
    }

    @Test
    public void configHostsComeFromCurrentConfig() throws Exception {
        // No config has been fetched yet, so both lookups are expected to give null rather than
        // throw as requireConfig would.
        assertNull(DynamicConfigManager.getApiHostFromConfig());
        assertNull(DynamicConfigManager.getWebsiteHostFromConfig());

        fetchConfig("http://api.test:8092/base", "");
        // Only the bare host is kept: port 8092 and path /base are dropped. The upload host comes
        // from the fixed uploadUrl, and the website host follows apiUrl.
        assertEquals("api.test", DynamicConfigManager.getApiHostFromConfig());
        assertEquals("upload.test", DynamicConfigManager.getUploadHostFromConfig());
        assertEquals("api.test", DynamicConfigManager.getWebsiteHostFromConfig());

        // Without a scheme the apiUrl yields no host, so both lookups are null again.
        fetchConfig("api.test", "");
        assertNull(DynamicConfigManager.getApiHostFromConfig());
        assertNull(DynamicConfigManager.getWebsiteHostFromConfig());
    }

    @Test
    public void serverHostsRoutedToShieldPorts() throws Exception {
        // These mocks sit on the ports where the interceptor is expected to forward api, upload
        // and download traffic on 127.0.0.1.
        MockWebServer api = serverOn(8092);
        MockWebServer upload = serverOn(8088);
        MockWebServer download = serverOn(8089);
        api.enqueue(new MockResponse().setBody("api"));
        upload.enqueue(new MockResponse().setBody("upload"));
        download.enqueue(new MockResponse().setBody("download"));
        // downloadUrl names no port, yet the download request below on port 8080 is expected at
        // the 8089 mock.
        fetchConfig("http://api.test:8092", "http://download.test/files");

        assertEquals("api", get("http://api.test:8092/user/login?a=1"));
        RecordedRequest login = api.takeRequest();
        assertEquals("/user/login?a=1", login.getPath());
        assertEquals("127.0.0.1:8092", login.getHeader("Host"));
        // The port comes from the configured host, not from the request.
        assertEquals("upload", get("http://upload.test/upload/file"));
        assertEquals("/upload/file", upload.takeRequest().getPath());
        assertEquals("download", get("http://download.test:8080/a.png"));
        assertEquals("/a.png", download.takeRequest().getPath());

        // One host for all three services: the request's port picks the proxy port.
        api.enqueue(new MockResponse().setBody("api"));
        upload.enqueue(new MockResponse().setBody("upload"));
        download.enqueue(new MockResponse().setBody("download"));
        // Swapping upload.test for api.test in the template puts all three services on one host,
        // so only the request ports 8088, 8089 and 8092 can tell them apart.
        fetch(new MockResponse().setBody(String.format(CONFIG.replace("upload.test", "api.test"),
                "http://api.test:8092", "http://api.test:8089")));
        assertEquals("upload", get("http://api.test:8088/upload/file"));
        assertEquals("download", get("http://api.test:8089/a.png"));
        assertEquals("api", get("http://api.test:8092/user/login"));
    }

    @Test
    public void ossUnknownAndFailedProxyGoDirect() throws Exception {
        MockWebServer api = serverOn(8092); // nothing listens on 8089
        // apiUrl uses the storage.example host, and downloadUrl points at localhost on the OSS
        // mock's port.
        fetchConfig("http://storage.example:8092", "http://localhost:" + oss.getPort());
        // Drains the config request so the takeRequest calls below see only the three direct GETs,
        // in order.
        oss.takeRequest();

        for (String url : new String[] {"http://storage.example:%d/oss", "http://unknown.test:%d/other",
                "http://localhost:%d/fallback"}) {
            oss.enqueue(new MockResponse().setBody("direct"));
            assertEquals("direct", get(String.format(url, oss.getPort())));
        }
        assertEquals("/oss", oss.takeRequest().getPath());
        assertEquals("/other", oss.takeRequest().getPath());
        assertEquals("/fallback", oss.takeRequest().getPath());
        assertEquals(0, api.getRequestCount());

        // A direct POST that times out is not sent a second time.
        oss.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        oss.enqueue(new MockResponse().setBody("again"));
        // A 1-second read timeout makes NO_RESPONSE fail quickly instead of waiting out the
        // default timeout.
        OkHttpClient quick = HttpUtils.getInstance().getOkHttpClient().newBuilder().readTimeout(1, TimeUnit.SECONDS).build();
        Request post = new Request.Builder().url("http://unknown.test:" + oss.getPort() + "/pay")
                .post(RequestBody.create("x", null)).build();
        assertThrows(IOException.class, () -> quick.newCall(post).execute());
        // Five counts the config fetch, the three GETs and the one POST. A retried POST would make
        // six and be answered with the again reply.
        assertEquals(5, oss.getRequestCount());
    }

    @Test
    public void shieldUnavailableUsesOriginalTargets() throws Exception {
        MockWebServer api = serverOn(8092);
        // apiUrl points at the OSS mock's port, so a direct request to api.test is answered by
        // oss.
        fetchConfig("http://api.test:" + oss.getPort(), "");
        oss.takeRequest();
        // Clearing the private SDK field by reflection makes the app behave as if the shield had
        // not started.
        java.lang.reflect.Field sdk = MyApplication.class.getDeclaredField("eCloudShieldApi");
        sdk.setAccessible(true);
        sdk.set(app, null);

        oss.enqueue(new MockResponse().setBody("direct"));
        assertEquals("direct", get("http://api.test:" + oss.getPort() + "/x"));
        assertEquals(0, api.getRequestCount());
        assertFalse(ECloudShieldHelper.isAvailable());
        assertEquals("xmpp.test", ECloudShieldHelper.getProxyInfo("xmpp.test", 5222).proxyHost);
        assertEquals("turn.test", ECloudShieldHelper.getUDPProxyInfo("turn.test", 3478).proxyHost);
        ECloudShieldXmppHelper.XMPPConnectionInfo xmpp = ECloudShieldXmppHelper.getProxyConnectionInfo("xmpp.test", 5222);
        assertEquals("xmpp.test", xmpp.host);
        assertFalse(xmpp.isUsingProxy);
    }

    @Test
    public void socketProxyInfoUsesShieldPorts() {
        assertTrue(ECloudShieldHelper.isAvailable());
        ECloudShieldHelper.ProxyInfo tcp = ECloudShieldHelper.getProxyInfo("xmpp.test", 5222);
        assertEquals("127.0.0.1:5222 xmpp.test:5222",
                tcp.proxyHost + ":" + tcp.proxyPort + " " + tcp.originalHost + ":" + tcp.originalPort);
        ECloudShieldHelper.ProxyInfo udp = ECloudShieldHelper.getUDPProxyInfo("turn.test", 3478);
        assertEquals("127.0.0.1:3478", udp.proxyHost + ":" + udp.proxyPort);
    }

    @Test
    public void xmppTargetUsesShieldProxy() {
        ECloudShieldXmppHelper.XMPPConnectionInfo info = ECloudShieldXmppHelper.getProxyConnectionInfo("xmpp.test", 5222);
        assertEquals("127.0.0.1", info.host);
        assertEquals(5222, info.port);
        assertTrue(info.isUsingProxy);
    }

    @Test
    public void httpHostChoiceStaysDirectWhileOverrideIsOff() throws Exception {
        // Even with a config whose enableECloudShield is 1, the HTTP helper reports proxying off.
        // It gives one fixed address for all three hosts and leaves URLs unchanged.
        fetchConfig("http://api.test:8092", "");
        assertFalse(ECloudShieldHttpHelper.isProxyEnabled());
        assertEquals("203.0.113.6", ECloudShieldHttpHelper.getApiHost());
        assertEquals("203.0.113.6", ECloudShieldHttpHelper.getUploadHost());
        assertEquals("203.0.113.6", ECloudShieldHttpHelper.getDownloadHost());
        assertEquals("http://203.0.113.6/api/getSetting",
                ECloudShieldHttpHelper.replaceHostWithProxy("http://203.0.113.6/api/getSetting"));
        assertEquals("HTTP代理已禁用", ECloudShieldHttpHelper.getStatusInfo());
    }
}
