// Stands in for the app's three servers together (the JSON trading service, the push-streaming server
// and the SOAP news service): starts the stand-ins on 127.0.0.1 for tests and the start.
package com.garvatix.stubs;

import java.io.IOException;

/**
 * One entry point for the stand-in servers. The trading server drives the streaming server (price
 * ticks, order and margin updates). Port 0 picks a free port.
 */
public class StubServers {

    private final TradingServer trading;
    private final StreamingServer streaming;
    private final NewsServer news;

    private StubServers(int tradingPort, int streamingPort, int newsPort) throws IOException {
        trading = new TradingServer(tradingPort);
        streaming = new StreamingServer(streamingPort);
        news = new NewsServer(newsPort);
        trading.setStreaming(streaming);
        streaming.start();
        trading.start();
        news.start();
    }

    /** Starts all three in this process on the given ports (0 = any free port). */
    public static StubServers start(int tradingPort, int streamingPort, int newsPort) throws IOException {
        return new StubServers(tradingPort, streamingPort, newsPort);
    }

    /** Starts all three on free ports. */
    public static StubServers start() throws IOException {
        return start(0, 0, 0);
    }

    /** Base URL of the trading calls (preference_tradingAPI). */
    public String getTradingUrl() {
        return trading.getUrl() + "/TradingAPI/";
    }

    /** Base URL of the GCM recipient calls (Recipient/Register, Recipient/UnRegister). */
    public String getGcmUrl() {
        return trading.getUrl() + "/GCM/";
    }

    /** The trading stand-in, whose state tests may read. */
    public TradingServer getTrading() {
        return trading;
    }

    /** The push-streaming stand-in, which tests may drive (publish rows, drop sessions). */
    public StreamingServer getStreaming() {
        return streaming;
    }

    /** Base URL of the push-streaming server (preference_streamingAPI). */
    public String getStreamingUrl() {
        return "http://127.0.0.1:" + streaming.getPort();
    }

    /** Base URL of the SOAP news service. */
    public String getNewsUrl() {
        return "http://127.0.0.1:" + news.getPort();
    }

    public void stop() {
        trading.stop();
        streaming.stop();
        news.stop();
    }

    /** Arguments: [tradingPort [streamingPort [newsPort]]]; prints the URLs and runs until killed. */
    public static void main(String[] args) throws Exception {
        int[] ports = new int[3];
        for (int i = 0; i < Math.min(3, args.length); i++) {
            ports[i] = Integer.parseInt(args[i]);
        }
        StubServers servers = start(ports[0], ports[1], ports[2]);
        System.out.println("trading=" + servers.getTradingUrl());
        System.out.println("gcm=" + servers.getGcmUrl());
        System.out.println("streaming=" + servers.getStreamingUrl());
        System.out.println("news=" + servers.getNewsUrl());
        System.out.println("demo logins: demo/demo123, demo2fa/demo123 (code 123456)");
        Thread.currentThread().join();
    }
}
