/*
 * An empty public class with no fields or methods of its own.
 */
package com.bridazo.nightvision;

public class ReklamaPelnoekranowa {

}
