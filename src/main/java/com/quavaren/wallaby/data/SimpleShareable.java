/*
 * Holds a message and a link for sharing. getSubject returns null, and getFullMessage returns the
 * message unchanged.
 */
package com.quavaren.wallaby.data;

/** A message and a link to share, without a subject. */
public class SimpleShareable implements Shareable {
    public final String _message;
    public final String _link;

    public SimpleShareable(String message, String link) {
        _message = message;
        _link = link;
    }

    @Override
    public String getSubject() {
        return null;
    }

    @Override
    public String getFullMessage() {
        return _message;
    }

    @Override
    public String getLink() {
        return _link;
    }
}
