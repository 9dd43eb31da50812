package com.sellaza.ui;

/** A generic interface for anything that handles a string */
public interface StringHandler
{
   /**
    * Called once per string to be handled.
    */
   public void handle(String text);
}
