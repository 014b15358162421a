/*
 * Integer ids 0 to 4 naming bindable properties, turned back into names by DataBinderMapperImpl.
 */
package com.quadarix.app.mono;

public class BR {
  public static final int _all = 0;

  public static final int alerts = 1;

  public static final int changedPositions = 2;

  public static final int item = 3;

  public static final int viewModel = 4;
}
