/*
 * StatsReporter hands one of these to each new thread it starts, so the request's callbacks run on
 * that thread.
 */
package app.livestream.capture.net;

/**
 * Runs an HttpRequest on whatever thread runs this task.
 */
public class HttpRequestTask implements Runnable {
    public final HttpRequest request;

    public HttpRequestTask(HttpRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        request.execute();
    }
}
