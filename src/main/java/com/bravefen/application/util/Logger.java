package com.bravefen.application.util;

/**
 * The genericized interface for a logging system.  This interface
 * allows a user to use alternate system logging (like Log4j)
 * without having to be locked into a particular logging system.
 */
public interface Logger
   {
   public static final int LOGTYPE_NOTE = 1;
   public static final int LOGTYPE_WARN = 2;
   public static final int LOGTYPE_ERROR = 3;

   /**
    * The type should be one of the LOGTYPE constants, whose severity rises from NOTE to ERROR.
    */
   public void log(int type, String text);
   }
