/*
 * Wraps streams in gzip decoders or encoders once for each trailing extension on a file name,
 * strips those extensions, and turns a string into a URI. The extension loops walk backwards
 * through the name in steps the length of the dotted extension, compare case-insensitively, and
 * stop at the first step that does not match. For "a.gz.gz" the ".gz" matches at offsets 4 and 1,
 * so the stream is wrapped twice and the name shrinks to "a". Decoding and encoding use the same
 * walk, so a name that was encoded with n layers is decoded with n layers.
 */
package net.sf.ralnorex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FileUtil {
  
  private static final String GZ = "gz";
  private static final String DOT = ".";
                                                     
  public static InputStream decodeGzip(InputStream s, String fileName) throws IOException {
    return decodeGzip(s, fileName, GZ);
  }
  
  public static InputStream decodeGzip(InputStream s, String fileName, String ext) throws IOException {
    final String dext = dot(ext);
    for (int n = fileName.length(); n >= dext.length(); n -= dext.length()) {
      if (!dext.equalsIgnoreCase(fileName.substring(n - dext.length(), n))) break;
      // Each GZIPInputStream reads the gzip header as soon as it is built, so a stream that is not
      // gzip throws IOException here, not at the first read.
      s = new GZIPInputStream(s);
    }
    return s;
  }
  
  public static OutputStream encodeGzip(OutputStream s, String fileName) throws IOException {
    return encodeGzip(s, fileName, GZ);
  }
  
  public static OutputStream encodeGzip(OutputStream s, String fileName, String ext) throws IOException {
    final String dext = dot(ext);
    for (int n = fileName.length(); n >= dext.length(); n -= dext.length()) {
      if (!dext.equalsIgnoreCase(fileName.substring(n - dext.length(), n))) break;
      s = new GZIPOutputStream(s);
    }
    return s;
  }
  
  /**
   * A null extension becomes just ".", so the loops then peel trailing dots:
   * consumeExtensions("a..", null) gives "a".
   */
  private static String dot(String s) {
    return s == null ? DOT : DOT + s;
  }
  
  public static String consumeGzExtensions(String fileName) {
    return consumeExtensions(fileName, GZ);
  }
  
  public static String consumeExtensions(String fileName, String ext) {
    ext = dot(ext);
    int n = fileName.length();
    for (; n >= ext.length(); n -= ext.length()) {
      if (!ext.equalsIgnoreCase(fileName.substring(n - ext.length(), n))) break;
    }
    // When nothing matched, the same String instance is returned, for example "data.txt" stays as
    // it is and "data.GZ" becomes "data".
    return n == fileName.length() ? fileName : fileName.substring(0, n);
  }
  
  public static URI toURI(String uriString) throws URISyntaxException {
    URI uri = new URI(uriString);
    // A string with a scheme is returned as parsed, and a string without one is treated as a file
    // path resolved by File.toURI. A string that is not URI syntax, such as one containing a
    // space, throws before the fallback is reached.
    if (uri.isAbsolute()) return uri; 
    return new File(uriString).toURI(); //Fallback.
  }

}
