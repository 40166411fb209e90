package BridaNo;

import com.bravefen.application.util.Logger;

public class configLogger
  implements Logger
{
  public void log(int level, String message)
  {
    // Warnings and errors are printed to stderr and end the process with exit code -1
    if ((level == LOGTYPE_WARN) || (level == LOGTYPE_ERROR))
    {
      System.err.println(message);
      System.exit(-1);
    }
  }
  
  /**
   * Accepts a file name but ignores it; output always goes to stderr.
   */
  public void setLogFile(String fname) {}
}
