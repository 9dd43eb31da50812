/*
 * Contract for objects that can render themselves as an XML string.
 */
package com.sellaza.tools;

public interface XMLSerializable {
    public String   toStringXML();
}
