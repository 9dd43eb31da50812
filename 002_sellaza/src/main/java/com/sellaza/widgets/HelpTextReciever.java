/*
 * An interface through which a single help text string is handed to a receiver.
 */
package com.sellaza.widgets;

public interface HelpTextReciever
{
   public void setHelpText(String string);
}
