/*
 * Empty abstract base class that declares no members for subclasses.
 */
package com.talbera.basic.utils;

public abstract class BasicUtilsBase {
}
