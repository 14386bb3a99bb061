package com.lannelor.shared.app;

import static org.junit.Assert.assertEquals;

import com.ib.utils.BaseHttpConnection;
import com.lannelor.activity.launcher.AppStart;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The misc URL fetch over the REST service (MiscUrlsAPI), whose host can't be had here: its reply is given by the
 * app's HTTP connection factory, which answers that service's URL with a URL map.
 */
@RunWith(RobolectricTestRunner.class)
public class MiscUrlsProcessorTest {

	@Test
	public void restReplyRunsDoneCallbackOnce() throws Exception {
		AppStart.run();
		BaseHttpConnection.IConnectionFactory appFactory = BaseHttpConnection.s_factory;
		AtomicBoolean replied = new AtomicBoolean();
		BaseHttpConnection.initFactory((url, method, properties, doOutput, doInput, timeout) -> url.contains("/url-delivery/urls")
				? new Reply("{\"nossl\":\"1\",\"faq_tag\":\"faq\"}", replied)
				: appFactory.instance(url, method, properties, doOutput, doInput, timeout));
		try {
			AtomicInteger done = new AtomicInteger();
			MiscUrlsProcessor.requestMiscUrls(null, true, done::incrementAndGet);
			AppStart.waitUntil(() -> replied.get() && done.get() > 0, "misc URLs");
			assertEquals(1, done.get());
		} finally {
			BaseHttpConnection.initFactory(appFactory);
		}
	}

	/** A 200 reply with the body; closed once the request has handed it on */
	private static final class Reply extends BaseHttpConnection {
		private final byte[] m_body;
		private final AtomicBoolean m_closed;

		Reply(String body, AtomicBoolean closed) {
			m_body = body.getBytes(StandardCharsets.UTF_8);
			m_closed = closed;
		}

		@Override public void close() { m_closed.set(true); }
		@Override public InputStream getInputStream() { return new ByteArrayInputStream(m_body); }
		@Override public InputStream getErrorStream() { return null; }
		@Override public OutputStream getOutputStream() { return null; }
		@Override public int getResponseCode() { return 200; }
		@Override public long getLastModified() { return 0; }
		@Override public String getResponseMessage() { return "OK"; }
		@Override public int getContentLength() { return m_body.length; }
		@Override public String getHeaderField(String name) { return null; }
		@Override public boolean switchToNextNetConfig() { return false; }
	}
}
