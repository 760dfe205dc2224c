/*
 * Checks that starting the proxy with a Gp.ini holding only a one-entry DELEGATE section and the
 * Gp line still shows the log window with restart messages.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GpIniTest {
  @Test
  public void brokenIniShowsWindowWithMessages() throws Exception {
    GpTest.writeIni("DELEGATE=1\nGp\n");
    Gp.main(new String[] { "0" });
    assertTrue(GpFrame.TEXT.isShowing());
    String log = GpFrame.TEXT.getText();
    assertTrue(log, log.contains("Don't start GpSession !"));
    assertTrue(log, log.contains("Please  restart this program !"));
  }
}
