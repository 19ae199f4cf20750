package com.bravolor.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bravolor.sdk.SdkManager;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.BravolorCloudManager;
import com.bravolor.sdk.manager.FatCloudManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * What the managers post to the server (action and JSON keys, MD5 of passwords) and how answers
 * reach the callbacks. A recording HTTP endpoint on 127.0.0.1 plays the server.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestUtilTest {

    private HttpServer server;
    /**
     * Filled on the server's thread and drained by the test, hence a thread-safe queue.
     */
    private final LinkedBlockingQueue<Map<String, String>> posts = new LinkedBlockingQueue<>();
    /**
     * Read on the server's thread and written by the test, hence volatile.
     */
    private volatile String answer;
    private RespMsg success;
    private String failure;

    private final RequestResultInterface callback = new RequestResultInterface() {
        @Override
        public void onSuccess(RespMsg respMsg) {
            // awaitPost idles the main looper until one of these two fields is set.
            success = respMsg;
        }

        @Override
        public void onFailure(String msg) {
            failure = msg;
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                // Limit 2 keeps any '=' inside the value, and the value is URL-decoded.
                String[] kv = pair.split("=", 2);
                form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            posts.add(form);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        SdkManager.init(RuntimeEnvironment.getApplication());
        // Set after init, so the requests go to this server.
        SdkManager.SERVER_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/mobile/service";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The form the server got, once the callback has arrived on the main thread. */
    private Map<String, String> awaitPost() throws Exception {
        // At most 500 rounds of 10 ms, about five seconds, each idling the main looper so a posted
        // callback can run.
        for (int i = 0; i < 500 && success == null && failure == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // poll returns null when nothing reached the server, as when it has been stopped.
        return posts.poll();
    }

    @Test
    public void registerSendsMd5PasswordAndAnswerDataIsJsonText() throws Exception {
        answer = "{\"errorcode\":0,\"data\":{\"userId\":\"u1\",\"sex\":1}}";
        BravolorCloudManager.getInstance().register("+8613800000000", "secret", "1234", callback);
        Map<String, String> form = awaitPost();

        assertEquals("user_register_v2", form.get("action"));
        JSONObject json = JSON.parseObject(form.get("json"));
        assertEquals("+8613800000000", json.getString("userName"));
        // The hex MD5 of "secret" is sent, not the password itself.
        assertEquals("5eb65d433a752f20d1da4eb86c784c8a", json.getString("passWord"));
        assertEquals("1234", json.getString("codeNum"));
        assertEquals(1, json.getIntValue("registerType"));
        // data comes as the JSON text of the object, which callers parse again
        assertEquals(0, success.getErrorcode());
        assertEquals("u1", JSON.parseObject(success.getData(), User.class).getUserId());
    }

    @Test
    public void passwordChangeIsPlainAndNullKeysAreLeftOut() throws Exception {
        // A non-zero errorcode in valid JSON still goes to onSuccess.
        answer = "{\"errorcode\":-3}";
        BravolorCloudManager.getInstance().modifyPassWord("u1", "old", "new", callback);
        JSONObject json = JSON.parseObject(awaitPost().get("json"));
        assertEquals("old", json.getString("oldPassWord"));
        assertEquals("new", json.getString("newPassWord"));
        // an error code is still an answer
        assertEquals(-3, success.getErrorcode());

        // Cleared so awaitPost waits for the second answer instead of returning at once.
        success = null;
        answer = "{\"errorcode\":0,\"data\":[]}";
        FatCloudManager.getInstance().queryFatRecord("u1", "2", null, "2024-05", 1, 15, null, callback);
        Map<String, String> form = awaitPost();
        assertEquals("query_fat_record", form.get("action"));
        json = JSON.parseObject(form.get("json"));
        assertEquals(1, json.getIntValue("curPage"));
        assertEquals(15, json.getIntValue("pageSize"));
        assertEquals("2024-05", json.getString("recordDate"));
        // The null member and type are left out of the JSON rather than sent as null.
        assertFalse(json.containsKey("familyId"));
        assertFalse(json.containsKey("recordType"));
        assertEquals("[]", success.getData());
    }

    @Test
    public void noAnswerOrANonJsonAnswerIsAFailure() throws Exception {
        // The answer is not JSON and cannot be parsed, so it reaches onFailure.
        answer = "<html>busy</html>";
        BravolorCloudManager.getInstance().queryUserById("u1", callback);
        awaitPost();
        assertNull(success);
        assertNotNull(failure);

        failure = null;
        // With the server stopped the connection fails, and awaitPost returns null since nothing
        // was posted.
        server.stop(0);
        BravolorCloudManager.getInstance().queryUserById("u1", callback);
        awaitPost();
        assertNull(success);
        assertNotNull(failure);
    }
}
