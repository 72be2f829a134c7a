/*
 * Downloads the whole body of a URL into memory over HttpURLConnection, using the request method
 * and read timeout kept in two fields. Set the method and timeout before calling readBuffer or
 * readString. Each call opens, reads and disconnects its own connection, so those two fields are
 * the only state shared between calls.
 */
package ru.daldatia.assistant.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A simple HTTP Client.
 *
 */
public class HttpClient {

  // Property -------------------------------------------
  /** The HTTP method. */
  private String fMethod = "GET";
  /** The read timeout in milliseconds. */
  private int fTimeout = 0;
  public String getMethod() {
    return fMethod;
  }
  public void setMethod(String method) {
    fMethod = method;
  }
  public int getTimeout() {
    return fTimeout;
  }
  public void setTimeout(int timeout) {
    fTimeout = timeout;
  }
  public byte[] readBuffer(String address) throws IOException {
    LOG.v("--",address);
    ByteArrayOutputStream baos = null;
    HttpURLConnection conn = null;
    InputStream is = null;
    try {
      URL url = new URL(address);
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod(fMethod);
      // A timeout of 0, the default here, makes HttpURLConnection wait for data without limit.
      conn.setReadTimeout(fTimeout);
      conn.connect();
      int len = conn.getContentLength();
      // getContentLength gives -1 when the server sends no length. The value only sizes the
      // starting buffer, which grows as bytes arrive, so 32 is just a small start.
      if (len < 0) len = 32;
      is = conn.getInputStream();
      baos = new ByteArrayOutputStream(len);
      byte[] buf = new byte[1024];
      while (true) {
        int count = is.read(buf);
        if (count == -1) {
          break;
        }
        baos.write(buf, 0, count);
      }
      baos.flush();
      return baos.toByteArray();
    } finally {
      if (is != null) {
        is.close();
      }
      if (baos != null) {
        baos.close();
      }
      if (conn != null) {
        conn.disconnect();
      }
    }
  }
  public String readString(String address) throws IOException {
    // Decodes with the platform default charset, whatever charset the response declares.
    return new String(readBuffer(address));
  }
}
