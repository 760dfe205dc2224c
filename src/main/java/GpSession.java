/*
 * Handles one client connection per thread. It reads the request line and picks a target: the
 * selected upstream proxy, or the request's own host when namaon is set. It opens a socket there,
 * forwards the request line, headers and any body, then copies the reply back until the server
 * closes. Header lines are rewritten from the selected profile row of envvalue as they pass. All
 * configuration is static and shared, written by Gp.inifileload and changed at any time from
 * GpFrame, so each request uses whatever values are current when its thread reads them.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.StringTokenizer;


class GpSession extends Thread {
   static int usenum;
   static int delnum;

   static final int ENVNUM = 12;
   static int envnum;

   /**
    * Indexes into purl, envname/envvalue and durl, set from the three GpFrame drop-downs.
    */
   static int thisnum;
   static int thisnum2;
   static int thisnum3;
   static String[] purl;
   static String[] durl;
   static String delegate;

   static String  [] envname;
   static String  [][] envvalue;

   /**
    * 1 passes the browser's Referer through, 0 substitutes GpFrame.REFTEXT's text.
    */
   static int mode2 = 1;

   /**
    * When true and not in direct mode, the delegate URL is prefixed to the requested URL in the
    * outgoing request line.
    */
   static boolean plus = false;

   static boolean ckon = false;

   static boolean namaon = false;

   static boolean active;

   private Socket clientSocket = null;

   static boolean envcheck = false;
    
   public GpSession(Socket s) {
      clientSocket = s;
   }

   /**
    * The client socket is closed after runEx however it returned.
    */
   public void run() {
      runEx();
      try {
	 clientSocket.close();
      } catch (Exception e) {}
      clientSocket = null;
   }


   private void runEx() {
      DataInputStream client_input = null;
      BufferedOutputStream client_output_buf = null;
      DataOutputStream client_output = null;

      DataInputStream server_input = null;
      BufferedOutputStream server_output_buf = null;
      DataOutputStream server_output = null;

      String  request = "";
      String  method = "";
      String  url = "";
      String  version = "";
      String realUrl;
      StringTokenizer st;
      GpHeader header = null;
      GpHeader contentlen = null;
      Socket serverSocket = null;
      URL  aurl = null;


      try {
	 client_input = new DataInputStream(
			   new BufferedInputStream(
				  clientSocket.getInputStream() ) );

	 client_output_buf=new BufferedOutputStream(
			    clientSocket.getOutputStream() );
	 client_output = new DataOutputStream( client_output_buf );

      } catch (Exception e) {
	 System.out.println("while attaching streams to client socket :" 
			    + e.toString());
	 return;
      }

      try {
	 request = client_input.readLine();
	 // readLine returns null when the client closes without sending anything.
	 if (request == null) return;

      } catch (IOException e) {
	 return;
      }


      st = new StringTokenizer(request, " ");
      if (st.hasMoreTokens()){
	 method = st.nextToken();
      }

      if (st.hasMoreTokens()){
	 url = st.nextToken();
      }

      // In direct mode the URL from the request line is the connection target; otherwise the
      // connection goes to the selected upstream proxy, which receives the full original URL.
      if ( namaon == true ) {
	 realUrl = url;

      } else {
	 realUrl = purl[thisnum];
      }

      if (st.hasMoreTokens()){
	 version = st.nextToken();
      }


      if (!(method.equals("GET")) && !(method.equals("POST")) ){
	 replyInvalid( client_output, "400","Invalid request");
	 return;
      }

      try {
	 aurl = new URL( realUrl );
      } catch (Exception e) {
	 replyInvalid( client_output, "400","Invalid request");
	 return;
      }

      if (!aurl.getProtocol().equalsIgnoreCase("HTTP")) {
	 replyInvalid( client_output,"403",
		      "Forbidden by rule.<BR>Only HTTP enabled!<HR> ");
	 return;
      }

      try {
	 // A URL with no explicit port reports -1, so port 80 is used.
	 serverSocket = new Socket( aurl.getHost(),
	      (aurl.getPort() != -1 ? aurl.getPort() : 80));
      } catch (Exception e) {
	 replyInvalid(client_output,"500","Can't Access ProxyServer : " + realUrl);
	 return;
      }

      try {
	 server_input = new DataInputStream(
			   new BufferedInputStream(
				  serverSocket.getInputStream() ) );

	 server_output_buf=new BufferedOutputStream(
					 serverSocket.getOutputStream() );
	 server_output = new DataOutputStream( server_output_buf );

      } catch (Exception e) {
	 System.out.println("while getting stream from url :" + e.toString());
	 try { serverSocket.close(); } catch (Exception e2) {}
	 return;
      }

      if (plus == true && namaon == false) {
	 request = method + " " + durl[thisnum3] + url + " " + version + "\r\n";
      } else {
	 request = request + "\r\n";
      }
      try {
	 if ( namaon == true ) {
	    // Direct mode sends only the path and query from aurl.getFile(), for example "/b?q".
	    request = method + " " + aurl.getFile() + " " + version + "\r\n";
	 }
	 server_output.writeBytes(request);

      } catch (Exception e) {
	 replyInvalid(client_output,"500","Can't Access Document : " 
			    + realUrl + " type b");
	 try { serverSocket.close(); } catch (Exception e2) {}
	 return;
      }

      // Headers are copied until getAndCopyHeader returns null at the blank line, which is itself
      // forwarded to end the header block; Content-Length is remembered so exactly that many body
      // bytes are forwarded next.
      do {
	 header = getAndCopyHeader(client_input, server_output);
	 if ((header != null)
	  && (header.getName().equalsIgnoreCase("content-length"))  ) {
	    contentlen = header;
	 }
      } while (header != null);



      try {
	 server_output.flush();
      } catch (IOException e) {};

      if (contentlen != null) {
	 streamCopyBytes(client_input, server_output,
	     contentlen.getValueInt() );
      }


      // The reply is relayed byte for byte until the server closes its side.
      streamCopyBytes(server_input, client_output, -1);



      server_input = null;
      server_output = null;
      client_input = null;
      client_output = null;

      try {
	 serverSocket.close();
      } catch (Exception e) {
	 System.out.println("while closing the server socket :" + e.toString());
	 return; }
      serverSocket = null;
      aurl = null;
   }



   void replyInvalid( DataOutputStream client_output, String code, String s ){
     try{
        String message;

        message = "<HTML><HEAD><TITLE>Error Gp</TITLE></HEAD>";
	message += "<BODY BGCOLOR=#404040 TEXT=#ffffff>";
	message += "<H1>Error " + code + "</H1>";
	message += "<Font Color=#ffffff><P><BR>";
	message += s;
	message += "<P><BR>You are to be blamed for this accident !!";
	message += "<P><BR>";
	message += "<HR>";
	message += "<Font size=3 Color=#ff0000> Gp Ver 2.0b .... by (C) KaedeLab 1997";
	message += "</Font>.";
	message +=       "</Font>" +
		      "</BODY></HTML>";

        client_output.writeBytes( "HTTP/1.0 " + code + " Error\r\nContent-Type: text/html\r\n\r\n" + message );
        client_output.flush();

     } catch (Exception e){}
   }



   /**
    * Reads one header line and writes it, or its substitute, to the server. Matching is by
    * uppercase prefix, and a match replaces the whole line with the profile's stored line, so
    * stored values must be complete header lines. Returns null at the blank line ending the
    * headers or on a read error.
    */
   GpHeader getAndCopyHeader( DataInputStream disr, DataOutputStream dosw ) {
      String  newLine = "";
      GpHeader  header_data;

      header_data = null;
      try {
	 newLine = disr.readLine();

	 if (newLine.toUpperCase().startsWith("ACCEPT-LANGUAGE")) {
	    newLine = envvalue[thisnum2][2] ;

	 } else if (newLine.toUpperCase().startsWith("ACCEPT:")) {
	    newLine = envvalue[thisnum2][0] ;

	 } else if (newLine.toUpperCase().startsWith("REFERER")) {
	    if ( mode2 == 2 ) {
	      newLine = envvalue[thisnum2][1] ;
	    } else if ( mode2 == 0 ) {
	      newLine = GpFrame.REFTEXT.getText() ;
	    }

	 } else if (newLine.toUpperCase().startsWith("PRAGMA")) {
	    newLine = envvalue[thisnum2][3] ;
	 } else if (newLine.toUpperCase().startsWith("UA-PIXELS")) {
	    newLine = envvalue[thisnum2][4] ;
	 } else if (newLine.toUpperCase().startsWith("UA-COLOR")) {
	    newLine = envvalue[thisnum2][5] ;
	 } else if (newLine.toUpperCase().startsWith("UA-OS")) {
	    newLine = envvalue[thisnum2][6] ;
	 } else if (newLine.toUpperCase().startsWith("UA-CPU")) {
	    newLine = envvalue[thisnum2][7] ;
	 } else if (newLine.toUpperCase().startsWith("USER-AGENT")) {
	    newLine = envvalue[thisnum2][8] ;

	 } else if (newLine.toUpperCase().startsWith("HOST")) {
	    // Host header is passed through unchanged

	 } else if (newLine.toUpperCase().startsWith("COOKIE")) {
	    if ( ckon==true ) {
	    } else {
		 // Drop the cookie line but keep the header loop going
		 header_data = new GpHeader(" : ");
		 // " : " tokenizes to a blank name and value, so the caller's loop continues without
		 // treating it as Content-Length.
		 return(header_data);
	    }
	 }

	 dosw.writeBytes(newLine + "\r\n");

      } catch (IOException e) {
	 newLine = "";
      }

      if (!newLine.equals("")) {
	 header_data = new GpHeader(newLine);
      }

      return(header_data);
   }


   /**
    * Copies in 1 KB blocks, flushing each one. A max of -1 means copy until end of stream;
    * otherwise copying stops once the running total reaches max, so max 1500 reads 1024 then 476
    * and stops.
    */
   void streamCopyBytes(DataInputStream input, DataOutputStream output, int max) {
      boolean looping = true;
      int total_bytes_read = 0;
      byte[] blk = new byte[1024];
      int indx;

      while (looping == true) {
	 indx = 0;
	 try{
	    indx = input.read(blk);
	    if (indx == -1) {
	       looping = false;
	    }

	    total_bytes_read = total_bytes_read + indx;
	    if ( (max > -1) && (total_bytes_read >= max) ) {
	       looping = false;
	    }

	    if ( indx > 0 ) {
	       output.write(blk, 0, indx);
	       output.flush();
	    }

	 } catch (IOException e) {
	    looping = false;
	 }
      }
   }
}
