/*
 * Starts the Gp proxy once, on a daemon thread, from a Gp.ini listing two delegate URLs, two
 * upstream proxies and two header profiles named one and two. Each test drives the frame with
 * synthetic action events, sends a raw request through the proxy with relay, and checks what the
 * upstream socket received and what the client got back. All tests share the static sockets, frame
 * and GpSession fields, so reset puts the session flags back before every test.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Event;
import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GpTest {
  /**
   * upstream is the first PROXY entry; its 5-second accept timeout makes a test fail instead of
   * hanging when the proxy never connects.
   */
  static ServerSocket upstream;
  /**
   * port is where Gp listens; refused is a port that was free when probed, listed as the second
   * PROXY so that choosing it has nothing to connect to.
   */
  static int port, refused;
  static GpFrame frame;
  static String startLog;
  static String reply;

  static void writeIni(String text) throws IOException {
    Writer w = new FileWriter("Gp.ini");
    w.write(text);
    w.close();
  }

  /**
   * Binds port 0 to get a port from the OS, closes the socket and returns that number for later
   * use.
   */
  static int freePort() throws IOException {
    ServerSocket s = new ServerSocket(0);
    s.close();
    return s.getLocalPort();
  }

  @BeforeClass
  public static void startProxy() throws Exception {
    upstream = new ServerSocket(0);
    upstream.setSoTimeout(5000);
    port = freePort();
    refused = freePort();
    // Each section line gives a count of the entries that follow; the header lines after @one and
    // after @two, each ended by $, become the profiles listed in choice2.
    writeIni("DELEGATE=2\nhttp://d1.test/p?\nhttp://d2.test/p?\n"
      + "PROXY=2\nhttp://localhost:" + upstream.getLocalPort() + "/\nhttp://localhost:" + refused + "/\n"
      + "TEMP=2\n@one\nAccept: a1\nReferer: http://r1.test/\nAccept-Language: l1\nPragma: p1\n"
      + "UA-pixels: x1\nUA-color: c1\nUA-OS: o1\nUA-CPU: u1\nUser-Agent: agent1\n$\n"
      + "@two\nAccept: a2\nReferer: http://r2.test/\nAccept-Language: l2\nPragma: p2\n"
      + "UA-pixels: x2\nUA-color: c2\nUA-OS: o2\nUA-CPU: u2\nUser-Agent: agent2\n$\nGp\n");
    // Gp.main runs on a daemon thread so this method can go on, and the JVM can exit while the
    // proxy is still serving.
    Thread t = new Thread() {
      public void run() { Gp.main(new String[] { "" + port }); }
    };
    t.setDaemon(true);
    t.start();
    // Polls the proxy port every 100 ms and rethrows after about 100 failed tries; the probe sends
    // a lone newline and closes.
    for (int i = 0; ; i++) {
      try { Socket s = new Socket("localhost", port); s.getOutputStream().write('\n'); s.close(); break; }
      catch (IOException e) { if (i > 100) throw e; Thread.sleep(100); }
    }
    // Climbs the parent chain from the static choice component to reach the enclosing GpFrame,
    // since the tests hold no other reference to it.
    Component c = GpFrame.choice;
    while (!(c instanceof GpFrame)) c = c.getParent();
    frame = (GpFrame) c;
    // Captured before any test adds to or clears the log.
    startLog = GpFrame.TEXT.getText();
  }

  @Before
  public void reset() {
    // Button presses flip these static fields, so each test starts with direct mode, plus and
    // cookies off, mode2 at 1 and the thisnum counters at zero, whatever ran before.
    GpSession.namaon = GpSession.plus = GpSession.ckon = false;
    GpSession.mode2 = 1;
    GpSession.thisnum = GpSession.thisnum2 = GpSession.thisnum3 = 0;
  }

  static void press(Object target) {
    // Builds an AWT 1.0 ACTION_EVENT aimed at the component and gives it straight to the frame's
    // handleEvent, with no real click.
    frame.handleEvent(new Event(target, Event.ACTION_EVENT, null));
  }

  static void pick(java.awt.Choice choice, int i) {
    choice.select(i);
    press(choice);
  }

  static String readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Reads until the peer closes; ISO-8859-1 turns each byte into exactly one char.
    for (int b; (b = in.read()) != -1; ) out.write(b);
    return out.toString("ISO-8859-1");
  }

  /** Sends request through the proxy; server (or none) reads head and body, answers; returns what server got. */
  static String relay(String request, ServerSocket server, int body) throws IOException {
    Socket client = new Socket("localhost", port);
    client.setSoTimeout(5000);
    client.getOutputStream().write(request.getBytes("ISO-8859-1"));
    client.getOutputStream().flush();
    String got = null;
    if (server != null) {
      // Blocks until the proxy connects to this server socket, or fails after the 5-second
      // timeout.
      Socket s = server.accept();
      s.setSoTimeout(5000);
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
      StringBuilder sb = new StringBuilder();
      // readLine drops CRLF, so the returned text uses \n endings and stops before the blank line
      // ending the head.
      for (String line; (line = in.readLine()) != null && line.length() > 0; ) sb.append(line).append('\n');
      // The body is read as a fixed number of single bytes, as given by the caller.
      for (int i = 0; i < body; i++) sb.append((char) in.read());
      got = sb.toString();
      // The tests expect this exact canned answer to come back through the proxy.
      s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nhello".getBytes("ISO-8859-1"));
      s.close();
    }
    // Ends only when the proxy closes the client connection; when server is null, reply is the
    // proxy's own response.
    reply = readAll(client.getInputStream());
    client.close();
    return got;
  }

  /**
   * Covers every header a profile sets, plus Host and X-Other, which no profile lists and which
   * should pass unchanged.
   */
  static final String HEADERS = "Host: h.test\r\nAccept: text/*\r\nAccept-Language: de\r\nPragma: none\r\n"
    + "UA-pixels: 1x1\r\nUA-color: mono\r\nUA-OS: os\r\nUA-CPU: cpu\r\nUser-Agent: curl\r\nX-Other: kept\r\n\r\n";

  @Test
  public void startFillsListsAndLog() throws Exception {
    assertEquals(2, GpFrame.choice.countItems());
    assertEquals("http://localhost:" + refused + "/", GpFrame.choice.getItem(1));
    assertEquals("two", GpFrame.choice2.getItem(1));
    assertEquals("http://d2.test/p?", GpFrame.choice3.getItem(1));
    assertTrue(startLog, startLog.contains("DelgateUrl[1] = http://d2.test/p?"));
    assertTrue(startLog, startLog.contains("usenum = 2"));
    assertTrue(frame.isShowing());

    // Captures System.out to check the usage text printed when main gets no arguments, restoring
    // it in finally.
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out));
    try { Gp.main(new String[0]); } finally { System.setOut(old); }
    assertEquals("Usage : proxy port_number", out.toString().trim());
  }

  @Test
  public void relaysThroughSelectedProxy() throws Exception {
    // With profile one selected by default, the client's Accept header is replaced by a1.
    String got = relay("GET http://h.test/path?q=1 HTTP/1.0\r\n" + HEADERS, upstream, 0);
    assertTrue(got, got.startsWith("GET http://h.test/path?q=1 HTTP/1.0\nHost: h.test\nAccept: a1\n"));
    assertEquals("HTTP/1.0 200 OK\r\n\r\nhello", reply);
  }

  @Test
  public void directModeAsksTheUrlsOwnHost() throws Exception {
    // The toggle relabels the button PROXY and sends requests to the URL's own host, with only the
    // path in the request line.
    press(frame.NAMABUTTON);
    assertEquals("PROXY", frame.NAMABUTTON.getLabel());
    ServerSocket web = new ServerSocket(0);
    web.setSoTimeout(5000);
    String got = relay("GET http://localhost:" + web.getLocalPort() + "/path?query HTTP/1.0\r\n\r\n", web, 0);
    web.close();
    assertEquals("GET /path?query HTTP/1.0\n", got);
    assertTrue(reply.endsWith("hello"));
  }

  @Test
  public void delegateCascadePrefixesUrl() throws Exception {
    // Delegate mode with the second delegate selected puts that URL in front of the requested one.
    press(frame.DELEGATE);
    pick(GpFrame.choice3, 1);
    String got = relay("GET http://h.test/path HTTP/1.0\r\n\r\n", upstream, 0);
    assertEquals("GET http://d2.test/p?http://h.test/path HTTP/1.0\n", got);
  }

  @Test
  public void profileReplacesHeaders() throws Exception {
    // Profile two replaces each listed header and adds no Referer, since the request sent none.
    pick(GpFrame.choice2, 1);
    String got = relay("GET http://h.test/ HTTP/1.0\r\n" + HEADERS, upstream, 0);
    assertEquals("GET http://h.test/ HTTP/1.0\nHost: h.test\nAccept: a2\nAccept-Language: l2\nPragma: p2\n"
      + "UA-pixels: x2\nUA-color: c2\nUA-OS: o2\nUA-CPU: u2\nUser-Agent: agent2\nX-Other: kept\n", got);
  }

  @Test
  public void refererSwitch() throws Exception {
    String req = "GET http://h.test/ HTTP/1.0\r\nReferer: http://mine.test/\r\n\r\n";
    assertTrue(relay(req, upstream, 0).contains("\nReferer: http://mine.test/\n"));
    // MODEBUTTON2 replaces the client's Referer with the one from the active profile, shown in
    // REFTEXT.
    press(frame.MODEBUTTON2);
    assertEquals("Referer: http://r1.test/", GpFrame.REFTEXT.getText());
    assertTrue(relay(req, upstream, 0).contains("\nReferer: http://r1.test/\n"));
  }

  @Test
  public void cookieSwitch() throws Exception {
    String req = "GET http://h.test/ HTTP/1.0\r\nCookie: id=1\r\nHost: h.test\r\n\r\n";
    // By default the Cookie line is dropped; CBUTTON lets it through.
    assertEquals("GET http://h.test/ HTTP/1.0\nHost: h.test\n", relay(req, upstream, 0));
    press(frame.CBUTTON);
    assertTrue(relay(req, upstream, 0).contains("\nCookie: id=1\n"));
  }

  @Test
  public void postBodyReachesUpstream() throws Exception {
    // "name=value!" is 11 bytes, matching Content-Length, so the upstream reads exactly the body.
    String got = relay("POST http://h.test/form HTTP/1.0\r\nContent-Length: 11\r\n\r\nname=value!", upstream, 11);
    assertTrue(got, got.endsWith("\nContent-Length: 11\nname=value!"));
  }

  @Test
  public void refusals() throws Exception {
    // A PUT gets 400, the second proxy with no listener gets 500, and an ftp URL in direct mode
    // gets 403; no server is passed because nothing upstream is reached.
    relay("PUT http://h.test/ HTTP/1.0\r\n\r\n", null, 0);
    assertTrue(reply, reply.contains("<H1>Error 400</H1>"));
    pick(GpFrame.choice, 1);
    relay("GET http://h.test/ HTTP/1.0\r\n\r\n", null, 0);
    assertTrue(reply, reply.contains("<H1>Error 500</H1>"));
    press(frame.NAMABUTTON);
    relay("GET ftp://h.test/file HTTP/1.0\r\n\r\n", null, 0);
    assertTrue(reply, reply.contains("<H1>Error 403</H1>"));
  }

  @Test
  public void clearEmptiesLog() {
    GpFrame.settext("something");
    press(frame.CLEARBUTTON);
    assertEquals("", GpFrame.TEXT.getText());
  }
}
