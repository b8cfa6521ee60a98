/*
 * Declares an empty public class with no fields or methods.
 */
package com.telrofen.utils;

public class CuentaPrincipal {

}
