// Stand-in for the media download server, which is not rebuilt: serves one package's bytes over HTTP on 127.0.0.1.
package com.altetia;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class MediaServer {
  final HttpServer mServer;

  public MediaServer(byte[] media) throws IOException {
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    mServer.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, media.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(media);
      }
    });
    mServer.start();
  }

  public int port() {
    return mServer.getAddress().getPort();
  }

  public void stop() {
    mServer.stop(0);
  }
}
