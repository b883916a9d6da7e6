// Stand-in for the media download server, which is not rebuilt: on 127.0.0.1 it takes a proxy's CONNECT itself
// and serves one package's bytes over HTTPS.
package com.altetia;

import java.io.*;
import java.net.*;
import javax.net.ssl.*;

public class MediaServer {
  final ServerSocket mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());

  public MediaServer(byte[] media) throws IOException {
    new Thread(() -> {
      try (Socket tunnel = mServer.accept()) {
        skipHead(tunnel.getInputStream());
        tunnel.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
        SSLSocket tls = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket(tunnel, null, 0, false);
        tls.setUseClientMode(false);
        skipHead(tls.getInputStream());
        tls.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + media.length + "\r\n\r\n").getBytes());
        tls.getOutputStream().write(media);
        tls.close();
      } catch (Exception e) {
        // stopped or hung up
      }
    }).start();
  }

  // reads a request's head
  static void skipHead(InputStream in) throws IOException {
    for (int tail = 0; tail != 0x0d0a0d0a; tail = tail << 8 | in.read())
      if (tail == -1) throw new EOFException();
  }

  public int port() {
    return mServer.getLocalPort();
  }

  public void stop() throws IOException {
    mServer.close();
  }
}
