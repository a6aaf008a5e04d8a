package com.kenai.jbosh;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * {@link HTTPResponse} implementation for the {@link ApacheHTTPSender}.
 */
final class ApacheHTTPResponse implements HTTPResponse {

    /**
     * {@code Lock} guarding the exchange and its outcome.
     */
    private final Lock lock = new ReentrantLock();

    private final HttpClient client;

    private final HttpContext context;

    /**
     * The POST carrying the request body.
     */
    private final HttpPost post;

    /**
     * Set once the exchange has run.
     */
    private boolean sent;

    private int httpStatus;

    private AbstractBody body;

    /**
     * The failure of the exchange, thrown on each call after it.
     */
    private BOSHException toThrow;

    /**
     * Prepares the POST of the request. It is sent on the first call of
     * {@link #getHTTPStatus()} or {@link #getBody()}.
     */
    ApacheHTTPResponse(
            final HttpClient client,
            final BOSHClientConfig config,
            final CMSessionParams params,
            final AbstractBody request,
            final HttpContext context) {
        this.client = client;
        this.context = context;
        post = new HttpPost(config.getURI());
        post.setEntity(new ByteArrayEntity(request.toXML().getBytes(StandardCharsets.UTF_8),
                ContentType.create("text/xml", StandardCharsets.UTF_8)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void abort() {
        post.abort();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHTTPStatus() throws InterruptedException, BOSHException {
        awaitResponse();
        return httpStatus;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractBody getBody() throws InterruptedException, BOSHException {
        awaitResponse();
        return body;
    }

    /**
     * Runs the exchange on the first call; every call then gives its outcome.
     */
    private void awaitResponse() throws BOSHException {
        lock.lock();
        try {
            if (!sent) {
                sent = true;
                try {
                    final HttpResponse response = client.execute(post, context);
                    httpStatus = response.getStatusLine().getStatusCode();
                    final byte[] data = EntityUtils.toByteArray(response.getEntity());
                    body = StaticBody.fromString(new String(data, StandardCharsets.UTF_8));
                } catch (IOException exception) {
                    toThrow = new BOSHException("Could not obtain response", exception);
                } catch (BOSHException exception) {
                    toThrow = exception;
                }
            }
            if (null != toThrow) {
                throw toThrow;
            }
        } finally {
            lock.unlock();
        }
    }
}
