/*
 * Runs ServerRequest against a local HttpServer that answers, in order, the status and body
 * strings a test queues, and records each callback in order through this class as its listener.
 * seen() joins the request count and the events, so a test waits for an exact history and most
 * then sleep 1.5 s to check that nothing more arrives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import evdara.midlet.Phone;

/** ServerRequest's repeat and error paths, against a server that answers what the test queues. */
public class ServerRequestTest implements ServerListener {
	private final List<String> events = new ArrayList<>();
	private final LinkedList<String> answers = new LinkedList<>();
	private HttpServer http;
	private int requests;

	@BeforeClass
	public static void emulator() throws Exception {
		Phone p = new Phone(Phone.server()).start();
		p.stop();
	}

	private void serve(String... queued) throws Exception {
		for (String a : queued) {
			answers.add(a);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			String a;
			synchronized (this) {
				requests++;
				// With nothing queued the answer is error 0 with rep=1, so requests keep being
				// repeated.
				a = answers.isEmpty() ? "200 error=0&rep=1" : answers.removeFirst();
			}
			byte[] body = a.substring(a.indexOf(' ') + 1).getBytes();
			// "cut" answers 200 and ends the body early, as a dropped network does
			boolean cut = a.startsWith("cut");
			// A cut answer declares nine bytes more than it writes, so the client's read of the
			// body falls short.
			exchange.sendResponseHeaders(cut ? 200 : Integer.parseInt(a.substring(0, a.indexOf(' '))), body.length + (cut ? 9 : 0));
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		// URL is static, so every ServerRequest built after this goes to this server.
		ServerRequest.URL = "http://127.0.0.1:" + http.getAddress().getPort() + "/g.aspx";
	}

	@After
	public void stop() {
		if (http != null) {
			http.stop(0);
		}
	}

	/**
	 * Synchronized with seen, which the test thread reads while requests run.
	 */
	public synchronized void onResponse(String command, Hashtable result) {
		events.add(command + " " + result.get("error"));
	}

	public synchronized void onError() {
		events.add("error");
	}

	private synchronized String seen() {
		return requests + " " + events;
	}

	@Test
	public void repAsksForTheRequestAgainUntilAnAnswerWithoutIt() throws Exception {
		serve("200 error=0&rep=1", "200 error=5");
		new ServerRequest(this, "lat", "n=a").start(true);
		Phone.until(() -> seen().equals("2 [lat 0, lat 5]"));
		Thread.sleep(1500);
		assertEquals("2 [lat 0, lat 5]", seen());
	}

	@Test
	public void cancelEndsTheRepeating() throws Exception {
		serve();
		ServerRequest request = new ServerRequest(this, "lat", "n=a");
		request.start(true);
		Phone.until(() -> seen().equals("1 [lat 0]"));
		request.cancel();
		Thread.sleep(1500);
		assertEquals("1 [lat 0]", seen());
	}

	@Test
	public void anHttpErrorIsReportedAndNotRepeated() throws Exception {
		serve("500 error=0&rep=1");
		new ServerRequest(this, "lgn", "n=a").start(true);
		Phone.until(() -> seen().startsWith("1 [error"));
		Thread.sleep(1500);
		assertEquals("1 [error]", seen());
	}

	@Test
	public void aDroppedAnswerIsRetriedOnceTheRequestHasBeenAnswered() throws Exception {
		serve("200 error=0&rep=1", "cut error=0&rep=1", "200 error=5", "cut error=0&rep=1");
		new ServerRequest(this, "lat", "n=a").start(true);
		// The cut repeat of lat is reported and sent again, now answered with error 5 and no rep,
		// which ends it; the new lgn's cut answer is reported but not retried, leaving four
		// requests.
		Phone.until(() -> seen().equals("3 [lat 0, error, lat 5]"));
		new ServerRequest(this, "lgn", "n=a").start(true);
		Phone.until(() -> seen().equals("4 [lat 0, error, lat 5, error]"));
		Thread.sleep(1500);
		assertEquals("4 [lat 0, error, lat 5, error]", seen());
	}

	@Test
	public void anUnreachableServerIsReported() throws Exception {
		serve();
		http.stop(0);
		new ServerRequest(this, "lgn", "n=a").start(true);
		// The server is stopped before the request, so none is counted.
		Phone.until(() -> seen().startsWith("0 [error"));
	}
}
