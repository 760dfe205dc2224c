/*
 * Builds the control window shared by the whole program: a log area that any class can append to
 * through the static settext, three drop-downs listing the upstream proxies, the header profiles
 * and the delegate URLs read from Gp.ini, and toggle buttons. The constructor builds the widgets,
 * but the lists stay empty until frameshow copies GpSession's static tables into them, so
 * frameshow must run after the ini file is loaded. handleEvent writes the user's choices straight
 * into GpSession's static fields, which every later session thread reads when it handles a
 * request.
 */
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;

class GpFrame extends Frame {
  Gp work;
  /**
   * Static so Gp.inifileload and GpSession can log without a frame reference; it is set only by
   * framebuild, so settext needs a constructed frame first.
   */
  static TextArea TEXT;
  static Choice choice;
  static Choice choice2;
  static Choice choice3;
  /**
   * Read-only field showing the Referer line that sessions send when GpSession.mode2 is 0.
   */
  static TextField REFTEXT;
  Button MODEBUTTON2;
  Label REFLABEL;
  Button DELEGATE;
  Button NAMABUTTON;
  Button INIBUTTON;
  Button CLEARBUTTON;
  Button CBUTTON;
  Button PBUTTON;
  /**
   * Holds the Referer text taken off the field when switching back to pass-through mode.
   */
  String saveRef = "";
  String sPort;

  public GpFrame(String sPort) {
	  super("Gp V2.0b .....(C) KaedeLab 1997");
	  this.sPort = sPort;
	  framebuild();
  }

  /**
   * The loops rely on usenum, envnum and delnum matching the arrays filled by inifileload; list
   * order matches array order, so a selected index maps directly into purl, envname or durl.
   */
  public void frameshow() {
	  int  i;

	  for (i=0; i < GpSession.usenum; i++) {
		  choice.addItem(GpSession.purl[i]);
	  }
	  for (i=0; i < GpSession.envnum; i++) {
		  choice2.addItem(GpSession.envname[i]);
	  }
	  for (i=0; i < GpSession.delnum; i++) {
		  choice3.addItem(GpSession.durl[i]);
	  }

	  pack();
	  show();
  }
   
  private void framebuild() {
	  Container APPPanel;
	  Container PANEL0;
	  Container PANEL2;
	  Container PANEL2X;
	  Container PANEL3;

	  // Creates the native peer before layout so the font and size settings apply when pack runs.
	  addNotify();
	  setResizable(false);
	  setFont(new Font("FixedSys", Font.PLAIN, 12));
	  setBackground(Color.lightGray);
	  setForeground(Color.black);

	  APPPanel = new Panel();
	  // Three rows: proxy and profile selectors, delegate and cookie controls, and the Referer
	  // display; the log area sits separately in the south.
	  APPPanel.setLayout(new GridLayout(3,0));

	  PANEL0 = new Panel();
	  PANEL0.setLayout(new FlowLayout(FlowLayout.LEFT,2,0));

	  PANEL2 = new Panel();
	  PANEL2.setLayout(new FlowLayout(FlowLayout.LEFT,2,0));

	  PANEL2X = new Panel();
	  PANEL2X.setLayout(new FlowLayout(FlowLayout.LEFT,2,0));

	  PANEL3 = new Panel();
	  PANEL3.setLayout(new FlowLayout(FlowLayout.LEFT,2,0));

	  add("North", APPPanel);
	  APPPanel.add(PANEL0);
	  APPPanel.add(PANEL2);
	  APPPanel.add(PANEL2X);

	  add("South", PANEL3);

	  choice = new Choice();
	  choice2 = new Choice();
	  choice3 = new Choice();
	  DELEGATE = new Button("D+");
	  CLEARBUTTON = new Button("CLR");
	  MODEBUTTON2 = new Button("Ref");
	  REFLABEL = new Label(" [ ] ");
	  REFTEXT = new TextField(60);
	  CBUTTON = new Button("C+");
	  NAMABUTTON = new Button("TRUST");

	  PANEL0.add( choice );
	  PANEL0.add( choice2 );
	  PANEL0.add( CLEARBUTTON);

	  PANEL2.add( choice3 );
	  PANEL2.add( DELEGATE );
	  PANEL2.add( CBUTTON );
	  PANEL2.add( new Label ("  ") );
	  PANEL2.add( NAMABUTTON);

	  PANEL2X.add( REFTEXT );
	  PANEL2X.add( REFLABEL );
	  PANEL2X.add( MODEBUTTON2);
	  REFTEXT.setEditable(false);

	  TEXT = new TextArea(15,76);
	  TEXT.setBackground(Color.lightGray);
	  TEXT.setForeground(Color.black);
	  TEXT.setFont( new Font("System", Font.PLAIN, 12) );
	  PANEL3.add(TEXT);

	  move(50,50);
    }

   /**
    * Each message becomes its own line, ended by the CR-LF pair.
    */
   public static void settext(String s) {
      TEXT.appendText(s + "\r\n");
   }

   public static void changechoice(int i) {
      choice.select( i );
   }
   public static void changechoice2(int i) {
      choice2.select( i );
   }
   /**
    * Each ACTION_EVENT is matched to its source component; selections store the chosen index into
    * thisnum, thisnum2 or thisnum3, and each button flips its GpSession flag, relabels itself and
    * logs the new state.
    */
   public boolean handleEvent(Event e) {
      switch (e.id) {
      case Event.ACTION_EVENT:
	 if (e.target == choice) {
	    GpSession.thisnum = choice.getSelectedIndex();

	 } else if (e.target == choice2) {
	    GpSession.thisnum2 = choice2.getSelectedIndex();

	 } else if (e.target == choice3) {
	    GpSession.thisnum3 = choice3.getSelectedIndex();

	 } else if (e.target == MODEBUTTON2 ) {
	    // mode2 starts at 1 (Referer passed unchanged); switching to 0 fills the field with the
	    // selected profile's slot-1 value, which getAndCopyHeader then sends as the Referer line.
	    if ( GpSession.mode2==0) {
	       GpSession.mode2 = 1;
	       REFLABEL.setText(" [ ] ");
	       saveRef = REFTEXT.getText();
	       REFTEXT.setText( "" );
	       GpFrame.settext("Referer = No Change ( through - Original Env )");

	    } else if ( GpSession.mode2==1) {
	       GpSession.mode2 = 0;
	       REFLABEL.setText(" ini ");
	       // Uses the profile selected at the time of the click; changing choice2 later does not
	       // refresh this field.
	       REFTEXT.setText( GpSession.envvalue[GpSession.thisnum2][1] );
	       GpFrame.settext("Referer = Change ( Your Setting - GpEnv.ini - )");
	    }

	 } else if (e.target == DELEGATE ) {
	    if ( GpSession.plus == true ) {
	       GpSession.plus = false;
	       DELEGATE.setLabel("D+");
	       GpFrame.settext("Delegate Cascade connection = OFF");

	    } else if ( GpSession.plus == false ) {
	       GpSession.plus = true;
	       DELEGATE.setLabel("D-");
	       GpFrame.settext("Delegate Cascade connection = ON");
	    }

	 } else if (e.target == CBUTTON ) {
	    if ( GpSession.ckon == true ) {
	       GpSession.ckon = false;
	       CBUTTON.setLabel("C+");
	       GpFrame.settext("Send Cookie = OFF");

	    } else if ( GpSession.ckon == false ) {
	       GpSession.ckon = true;
	       CBUTTON.setLabel("C-");
	       GpFrame.settext("Send Cookie = ON");
	    }

	 } else if (e.target == NAMABUTTON ) {
	    // namaon true makes sessions connect straight to the requested host instead of the
	    // selected proxy.
	    if ( GpSession.namaon == true ) {
	       GpSession.namaon = false;
	       NAMABUTTON.setLabel("TRUST");
	       GpFrame.settext("Use Proxy");

	    } else if ( GpSession.namaon == false ) {
	       GpSession.namaon = true;
	       NAMABUTTON.setLabel("PROXY");
	       GpFrame.settext("No Proxy [trust IP]");
	    }

	 } else if (e.target == CLEARBUTTON ) {
	    TEXT.setText("");
	 }
	 break;

      case Event.WINDOW_DESTROY:
	 System.exit(0);
	 break;

      default:
	 return super.handleEvent( e );
      }

      // Returning true marks the handled event as consumed.
      return true;
  }
}
