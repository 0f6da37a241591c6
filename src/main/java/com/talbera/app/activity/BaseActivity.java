/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.talbera.app.activity;

public abstract class BaseActivity {
}
