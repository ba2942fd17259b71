/*
 * Declares a public class that has no fields or methods.
 */
package com.valdetro.api.utility;

public class HelperMethods {

}
