package BridaNo;

import com.bravefen.application.util.Logger;

public class configLogger
  implements Logger
{
  public void log(int level, String message)
  {
    // Levels 2 and 3 are printed to stderr and end the process
    if ((level == 2) || (level == 3))
    {
      System.err.println(message);
      // Exit status is 0 here, so callers see success even after a logged fatal level.
      System.exit(0);
    }
  }
  
  /**
   * Accepts a file name but ignores it; output always goes to stderr.
   */
  public void setLogFile(String fname) {}
}
