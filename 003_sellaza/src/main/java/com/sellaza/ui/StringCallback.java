package com.sellaza.ui;

/**
 * Single-method callback that receives one string.
 */
public interface StringCallback
{
   public void accept(String string);
}
