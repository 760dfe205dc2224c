/*
 * Runs a local HTTP forwarding service. main reads the port from the first argument, builds the
 * status window and loads Gp.ini into static tables on GpSession. It then binds a listening socket
 * and hands every accepted connection to its own GpSession thread. The window must be built before
 * inifileload runs, because the loader reports each value it reads through GpFrame's static text
 * area. If the settings fail to load, only the error text is shown and no socket is opened.
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class Gp {
  /**
   * Listening port, parsed from the command-line string by setPort; init must set it before start
   * is called.
   */
  int port;

  public static void main(String args[]) {
    String port;
    String cmdname = "GpSession";

    // With no arguments args[0] throws, so the usage line is printed and nothing else starts.
    try {
      port = args[0];
    }catch (Exception e) {
      System.out.println("Usage : proxy port_number ");
      return;
    }

    GpFrame myGUI = new GpFrame(port);
    if (! inifileload() ) {
        myGUI.settext("Don't start " + cmdname + " !");
	myGUI.settext("Please  restart this program !");
	myGUI.pack();
	myGUI.show();
	return;
    }
    myGUI.frameshow();
    // A non-numeric port string makes Integer.valueOf throw NumberFormatException here, out of
    // main.
    Gp gp = new Gp();
    gp.init(port);
    myGUI.settext("Start - " + cmdname + ".");
    // start blocks in its accept loop for the life of the process.
    gp.start();
  }

  public void init(String port) {
    setPort(port);
  }

  void setPort(String port) {
    this.port = Integer.valueOf(port).intValue();
  }

  public void start() {
    ServerSocket ssock = null;
    Socket sock = null;
    Thread thrd = null;
    
    try {
      // Backlog of 10 pending connections; if the port cannot be bound, the reason is printed and
      // the method returns without serving.
      ssock = new ServerSocket(port, 10);
    } catch (Exception e) {
      System.out.println("creating listening socket :" + e.toString());
      return;
    }

    // Each pass accepts one client and starts a separate thread for it, so sessions run
    // concurrently and share GpSession's static settings; the loop exits only when accept or
    // session construction throws.
    while(true) {
      try {
        sock = ssock.accept();
	thrd = null;
      } catch (Exception e) {
        System.out.println("listening socket :" + e.toString());
	break;
      }
      
      try {
        thrd = new GpSession(sock);
      } catch (Exception e) {
        System.out.println("Creating session :" + e.toString());
	break;
      }

      thrd.start();
    }
  }


  /**
   * Parses Gp.ini as three sections in fixed order, each a header line with a count followed by
   * that many entries: DELEGATE=n fills GpSession.durl, PROXY=n fills purl, and TEMP=n fills
   * envname and envvalue until a line reading exactly Gp. Blank lines and lines starting with #
   * are skipped throughout, and other lines before a section header are ignored. A Gp line met
   * before a section is complete aborts with a numbered message; if the file ends first, readLine
   * yields null, the comparison throws, and the catch reports Gp.ini(6).
   */
  public static boolean inifileload() {
      FileInputStream wfis;
      DataInputStream  ls;
      String  line = "";
      String  line2 = "";

      try {
	  wfis = new FileInputStream("Gp.ini");
	  ls = new DataInputStream(wfis);

	  while ( true ) {
	      do {
		line = ls.readLine();
	      } while ( (line.compareTo("") == 0) || (line.charAt(0) == '#') );
  
	      if ( line.startsWith("DELEGATE=") ) {
		  // For example DELEGATE=2 gives substring(9) = "2", so two delegate lines follow.
		  GpSession.delnum = Integer.valueOf(line.substring(9)).intValue();
		  GpFrame.settext("delnum = " + GpSession.delnum);
		  GpSession.durl = new String[GpSession.delnum];

		  for ( int i=0; i<GpSession.delnum ; i++ ) {
		      do {
			line2 = ls.readLine();
		      } while ( (line2.compareTo("") == 0)|| (line2.charAt(0) == '#') );
		      if ( line2.compareTo("Gp") == 0 ) {
			  errormsg("Gp.ini(2)");
			  return false;
		      } 
		      GpSession.durl[i] = new String(line2);
		      GpFrame.settext("DelgateUrl[" + i + "] = " + GpSession.durl[i]);
		  }

		  while ( true ) {
		      do {
			line = ls.readLine();
		      } while ( (line.compareTo("") == 0) || (line.charAt(0) == '#') );
  
		      if ( line.startsWith("PROXY=") ) {
			  GpSession.usenum = Integer.valueOf(line.substring(6)).intValue();
			  GpFrame.settext("usenum = " + GpSession.usenum);
			  GpSession.purl = new String[GpSession.usenum];

			  for ( int i=0; i<GpSession.usenum ; i++ ) {
			      do {
				line2 = ls.readLine();
			      } while ( (line2.compareTo("") == 0)|| (line2.charAt(0) == '#') );
			      if ( line2.compareTo("Gp") == 0 ) {
				  errormsg("Gp.ini(4)");
				  return false;
			      } 
			      GpSession.purl[i] = new String(line2);
			      GpFrame.settext("ProxyUrl[" + i + "] = " + GpSession.purl[i]);
			  }

			  while ( true ) {
			      do {
				line = ls.readLine();
			      } while ( (line.compareTo("") == 0) || (line.charAt(0) == '#') );
  
			      if ( line.startsWith("TEMP=") ) {
				  GpSession.envnum = Integer.valueOf(line.substring(5)).intValue();
				  // envname and envvalue get one row beyond envnum, and each row has ENVNUM (12)
				  // slots indexed by header position.
				  GpSession.envname = new String[GpSession.envnum+1];
				  GpSession.envvalue = new String[GpSession.envnum + 1][GpSession.ENVNUM];
				  int names = 0;
				  int parms = 0;

				  // A line starting with @ names the current entry, a line starting with $ closes
				  // it by storing an empty string in the next slot and moving to the next row, and
				  // any other line fills the next value slot of the current row. For "@A", "x",
				  // "y", "$", row 0 gets name A and values x, y, "".
				  while ( (line2 = ls.readLine()).compareTo("Gp") != 0 ) {
				      if ((line2.compareTo("") == 0)|| (line2.charAt(0) == '#') ) {
				      } else if (line2.charAt(0) == '@') { 
					  GpSession.envname[names] = new String(line2.substring(1)); 
				      } else if (line2.charAt(0) == '$') { 
					  GpSession.envvalue[names][parms] = new String(""); 
					  names ++; parms = 0;
				      } else {
					  GpSession.envvalue[names][parms] = new String(line2);
					  parms ++;
				      }
				  }

				  // Reaching the Gp terminator inside TEMP is the only path that returns true.
				  ls.close();
				  return true;
			      } else if ( line.compareTo("Gp") == 0 ) {
				  errormsg("Gp.ini(5)");
				  return false;
			      }
			  }
		      } else if ( line.compareTo("Gp") == 0 ) {
			  errormsg("Gp.ini(3)");
			  return false;
		      }
		  }
	      } else if ( line.compareTo("Gp") == 0 ) {
		  errormsg("Gp.ini(1)");
		  return false;
	      }
	  }

      } catch (Exception e) {
          errormsg("Gp.ini(6)");
	  return false;
      }
  }
		  
  public static void errormsg(String s) {
      System.out.println("ERROR - " + s );
  }
}
