/*
 * Supplies the subject, message text and link used when an item is shared.
 */
package com.quavaren.wallaby.data;

public interface Shareable {

    String getSubject();

    String getFullMessage();

    String getLink();

}
