package com.quavaren.xml;

import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that splits a feed into items and collects values of each item, read back by index after parsing.
 */
public abstract class XmlItemHandler extends DefaultHandler {

    /** The number of items found. */
    public abstract int size();

    /** The value of the item at index selected by the identifier, or "" if the item has none. */
    public abstract String getValueForIndex(int index, ValueIdentifier identifier);
}
