package com.bravefen.rsplib;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is responsible for managing the product keys. It is not responsible
 * for reading them or storing them in persistent storage. All that is done at
 * the interface level.
 */
class RspProdKeys {

  //List of keys
  private static Hashtable keyList = null;


  /**
   * Returns null when the key is accepted or keys are off, otherwise an error message. The key is
   * compared to every other stored server, so one key may be held by only one ip:port pair.
   */
  protected static String checkKey(String ip, int port, String key) {
    //Make sure keys are being used
    if(key.equals("(null)"))
      return null;

    //If this is the first call, create a new Hashtable
    if(keyList == null) {
      keyList = new Hashtable();
    } else {
      //Elements exist. Iterate through them and compare the servers
      Enumeration keys = keyList.keys();
      while(keys.hasMoreElements()) {
        String curServer = (String)keys.nextElement();
        String curKey = (String)keyList.get(curServer);

        // A match on the same ip:port is allowed, so a server that reconnects with its own key is
        // not reported as a duplicate.
        if(curKey.equals(key)) {
          //Server is different!
          if(!curServer.equals(ip + ":" + Integer.toString(port))) {
            return "Duplicate product key for server";
          }
        }
      }
    }

    //Add it to our hashtable
    keyList.put(new String(ip + ":" + Integer.toString(port)), new String(key));
    return null;
  }

}
