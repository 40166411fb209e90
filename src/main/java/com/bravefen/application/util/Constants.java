package com.bravefen.application.util;

/**
 * Constants used throughout the entire application.
 *
 **/
public class Constants {
   /**
    * The key used to store the server within its servlet context.
    */
   public static final String APPLICATION_CONTAINER_KEY = "ApplicationContainer";

   /**
    * Administrator-level authorization.
    */
   public static final String ADMIN_AUTHORITY = "ROLE_ADMIN";

   /**
    * Allows a user to create additional user accounts.
    */
   public static final String CREATE_USERS_AUTHORITY = "CREATE_USERS";

   /**
    * Allows a user to reconfigure the server.
    */
   public static final String RECONFIGURE_AUTHORITY = "RECONFIGURE";

   /**
    * Allows a user to create tickets.
    */
   public static final String CREATE_TICKETS_AUTHORITY = "CREATE_TICKETS";

   /**
    * Allows a user to comment on tickets.
    */
   public static final String CREATE_TICKET_COMMENTS_AUTHORITY = "CREATE_TICKET_COMMENTS";

   /**
    * Allows a user to change the state of tickets.
    */
   public static final String CHANGE_TICKET_STATE_AUTHORITY = "CHANGE_TICKET_STATE";

   /**
    * Allows a user to modify the whiteboard.
    */
   public static final String EDIT_WHITEBOARD_AUTHORITY = "EDIT_WHITEBOARD";
}
