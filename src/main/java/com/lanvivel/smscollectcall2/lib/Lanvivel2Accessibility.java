/*
 * Declares an empty public class with no fields or methods.
 */
package com.lanvivel.smscollectcall2.lib;

public class Lanvivel2Accessibility {
}
