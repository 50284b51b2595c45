/*
 * Declares an empty public class with no fields, methods or supertype beyond Object.
 */
package com.ralvalor.poc.sdk.ui;

public class A {

}
