import static org.junit.Assert.*;

import java.io.FileWriter;
import java.io.Writer;
import org.junit.Test;

public class GpIniTest {
  @Test
  public void brokenIniShowsWindowWithMessages() throws Exception {
    Writer w = new FileWriter("Gp.ini");
    w.write("DELEGATE=1\nGp\n");
    w.close();
    Gp.main(new String[] { "0" });
    assertTrue(GpFrame.TEXT.isShowing());
    String log = GpFrame.TEXT.getText();
    assertTrue(log, log.contains("Don't start GpSession !"));
    assertTrue(log, log.contains("Please  restart this program !"));
  }
}
