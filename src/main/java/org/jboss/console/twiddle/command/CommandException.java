/*
 * Checked exception for a failed command, with constructors for a message, a cause, both or
 * neither, each passing straight to Exception.
 */
package org.jboss.console.twiddle.command;

/**
 * A common class to represent an exception that occurred during the execution
 * of a command. 
 */
public class CommandException extends Exception
{

   /**
    * Construct with string msg
    * 
    * @param msg Message describing exception
    */
   public CommandException(String msg)
   {
      super(msg);
   }

   /**
    * Construct with string msg & exception
    * @param msg       Message describing exception
    * @param nested    Cause of exception
    */
   public CommandException(String msg, Throwable nested)
   {
      // The message is kept as given and is not taken from nested.
      super(msg, nested);
   }

   /**
    * Construct with exception
    * 
    * @param nested   Cause of exception
    */
   public CommandException(Throwable nested)
   {
      // Exception(Throwable) sets the message to nested.toString(), or to null when nested is
      // null.
      super(nested);
   }

   /**
    * Construct with no parameters
    */
   public CommandException()
   {
      super();
   }
}
