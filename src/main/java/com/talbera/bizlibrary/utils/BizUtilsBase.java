/*
 * Empty abstract base class that declares no members for subclasses.
 */
package com.talbera.bizlibrary.utils;

public abstract class BizUtilsBase {
}
