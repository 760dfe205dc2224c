/*
 * Splits one header line at its first colon into a trimmed name and value; a line with no colon
 * leaves value null, and a value containing another colon keeps only the text before it.
 */
import java.util.StringTokenizer;

class GpHeader {
  String name, value;

  public GpHeader(String headerline) {
    StringTokenizer st;

    st = new StringTokenizer(headerline, ":");
    if (st.hasMoreTokens()) {
      name = st.nextToken().trim();
    }
  
    if(st.hasMoreTokens()) {
      value = st.nextToken().trim();
    }
  }

  public String getName() {
    return(name);
  }

  public String getValue() {
    return(value);
  }

  /**
   * Used for Content-Length; a null or non-numeric value throws.
   */
  public int getValueInt() {
    return( Integer.valueOf(value).intValue() );
  }

  public String toString() {
    return("Name =" + getName() + "\nValue =" + getValue() + "\n");
  }
}
