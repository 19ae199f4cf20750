package com.bravolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.bravolor.sdk.SdkManager;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.BravolorCloudManager;

import stubserver.CloudServer;

/**
 * The replacement cloud server for tests: started once per JVM on a free port with a copy of
 * stubs/server-data; each start() points SdkManager's server settings at it. The object store's
 * host (BravolorOssManager's endpoint) is routed to it by this JVM's proxy selector, since the
 * OSS SDK's signed URLs carry no port. Robolectric loads this class once per sandbox, so the
 * server is kept in the system properties.
 */
public class TestServer {

    private static final String KEY = "stubserver.instance";
    /** The object store's host in BravolorOssManager's endpoint. */
    private static final String STORE_HOST = "oss.invalid";

    /** Starts the server unless it runs already, points the SDK at it and returns its port. */
    public static synchronized int start() {
        Object server = System.getProperties().get(KEY);
        if (server == null) {
            try {
                Path data = Files.createTempDirectory("server-data");
                Path from = new File("stubs/server-data").toPath();
                try (Stream<Path> files = Files.walk(from)) {
                    for (Path p : (Iterable<Path>) files::iterator) {
                        if (!p.equals(from)) {
                            Files.copy(p, data.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
                server = CloudServer.start(0, data.toFile());
                System.setProperty("stubserver.data", data.toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            route(((CloudServer) server).port());
            System.getProperties().put(KEY, server);
        }
        int port = call(server, "port");
        SdkManager.HOST_SERVER_URL = "127.0.0.1:" + port + "/CloudService";
        SdkManager.SERVER_URL = "http://" + SdkManager.HOST_SERVER_URL + "/mobile/service";
        SdkManager.STS_SERVER_URL = "http://" + SdkManager.HOST_SERVER_URL + "/mobile/sts_server";
        return port;
    }

    /** The data folder the server reads and writes. */
    public static File dataDir() {
        start();
        return new File(System.getProperty("stubserver.data"));
    }

    /** The last code (or mailed password) the server sent to a phone number or e-mail. */
    public static String lastCode(String to) {
        start();
        return call(System.getProperties().get(KEY), "lastCode", to);
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /** Idles the main looper until the condition holds (server answers arrive there). */
    public static void waitFor(Condition done) {
        try {
            for (int i = 0; i < 500 && !done.met(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue(done.met());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sends one request through the SDK and waits for its answer; a failure fails the test. */
    public static RespMsg answer(Consumer<RequestResultInterface> request) {
        final RespMsg[] answer = new RespMsg[1];
        final String[] failure = new String[1];
        request.accept(new RequestResultInterface() {
            @Override
            public void onSuccess(RespMsg respMsg) {
                answer[0] = respMsg;
            }

            @Override
            public void onFailure(String msg) {
                failure[0] = msg;
            }
        });
        waitFor(() -> answer[0] != null || failure[0] != null);
        assertNull(failure[0]);
        return answer[0];
    }

    /** Registers a phone account with its code, as the registration screen does. */
    public static User registerPhone(String phone, String password) {
        BravolorCloudManager cloud = BravolorCloudManager.getInstance();
        assertEquals(0, answer(cb -> cloud.sendVerificationCode(phone, "user_register", false, cb)).getErrorcode());
        RespMsg registered = answer(cb -> cloud.register(phone, password, lastCode(phone), cb));
        assertEquals(0, registered.getErrorcode());
        return JSON.parseObject(registered.getData(), User.class);
    }

    private static void route(int port) {
        final ProxySelector direct = ProxySelector.getDefault();
        final List<Proxy> server = Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return STORE_HOST.equals(uri.getHost()) ? server : direct.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** Calls the server across Robolectric's class loaders. */
    @SuppressWarnings("unchecked")
    private static <T> T call(Object server, String method, Object... args) {
        try {
            Method m = server.getClass().getMethod(method, args.length == 0 ? new Class<?>[0] : new Class<?>[]{String.class});
            return (T) m.invoke(server, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
