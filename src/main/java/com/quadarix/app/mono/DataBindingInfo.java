/*
 * Empty class with no fields or methods; nothing in it runs.
 */
package com.quadarix.app.mono;

public class DataBindingInfo {
}
