package com.quavaren.wallaby.data;

/**
 * Something the user can share: its message, link and subject.
 */
public interface Shareable {

    String getFullMessage();

    String getLink();

    String getSubject();
}
