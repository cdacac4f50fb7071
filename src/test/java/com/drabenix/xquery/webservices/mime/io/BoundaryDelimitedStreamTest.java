/*
 * Checks that a BoundaryDelimitedStream over a two-part body returns each part's bytes up to the
 * delimiter, that getNextStream moves on to the following part, and that it gives null once the
 * closing delimiter has been read.
 */
package com.drabenix.xquery.webservices.mime.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class BoundaryDelimitedStreamTest
{
  private static String readAll(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Reading one byte at a time until -1 means the assertion sees exactly what the part yields
    // before it reports its end.
    for (int b; (b = in.read()) != -1; )
      out.write(b);
    return out.toString("US-ASCII");
  }

  /** Each part ends at CRLF--boundary; a boundary followed by "--" ends the body. */
  @Test
  void partsEndAtTheBoundaryAndTheClosingBoundaryEndsTheBody() throws IOException
  {
    // The first part holds "-\r\n-", which is a CRLF and one dash that start like the delimiter
    // but then break off, so these bytes must stay in the part's content.
    String body = "Content-Type: text/xml\r\n\r\n<a>-\r\n-</a>\r\n--xyz\r\n"
                + "Content-Id: <p2>\r\n\r\nbin\r\n--xyz--\r\n";
    BoundaryDelimitedStream part = new BoundaryDelimitedStream(
      new ByteArrayInputStream(body.getBytes(StandardCharsets.US_ASCII)), "\r\n--xyz".getBytes(StandardCharsets.US_ASCII), 1024);
    assertEquals("Content-Type: text/xml\r\n\r\n<a>-\r\n-</a>", readAll(part));
    part = part.getNextStream();
    assertEquals("Content-Id: <p2>\r\n\r\nbin", readAll(part));
    // The second part ended at "--xyz--", so no part follows.
    assertNull(part.getNextStream());
  }
}
