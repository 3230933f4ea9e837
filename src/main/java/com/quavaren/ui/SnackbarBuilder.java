/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.quavaren.ui;

public class SnackbarBuilder {
}
