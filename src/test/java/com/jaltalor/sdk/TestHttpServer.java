package com.jaltalor.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP server on 127.0.0.1 for the tests: answers each path as told and keeps the form sent to it.
 */
public class TestHttpServer implements HttpHandler {
	private final HttpServer mServer;
	private final Map<String, Object[]> mAnswers = new ConcurrentHashMap<String, Object[]>();
	private final Map<String, Map<String, String>> mRequests = new ConcurrentHashMap<String, Map<String, String>>();

	public TestHttpServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void answer(String path, int code, String body) {
		mAnswers.put(path, new Object[]{code, body});
	}

	/** The form last posted to path, or null. */
	public Map<String, String> request(String path) {
		return mRequests.get(path);
	}

	/** Waits at most 10 s for a form posted to path. */
	public Map<String, String> awaitRequest(String path) throws InterruptedException {
		for (int i = 0; i < 1000 && request(path) == null; i++) {
			Thread.sleep(10);
		}
		return request(path);
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) != -1; ) {
			body.write(buffer, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String path = exchange.getRequestURI().getPath();
		mRequests.put(path, form);
		Object[] answer = mAnswers.containsKey(path) ? mAnswers.get(path) : new Object[]{404, ""};
		byte[] out = ((String) answer[1]).getBytes("UTF-8");
		exchange.sendResponseHeaders((Integer) answer[0], out.length == 0 ? -1 : out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}
}
