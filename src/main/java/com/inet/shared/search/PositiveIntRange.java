/*
 * Holds two non-negative ints, checked once at construction, and exposes both ends and their
 * difference.
 */
package com.inet.shared.search;

public class PositiveIntRange {
  private int left;
  private int right;

  public PositiveIntRange( int left, int right ) throws IllegalArgumentException {
    // Equal ends are rejected too, so getLength is at least 1: (3,3) throws, while (3,4) gives 1.
    if( left < 0 || right < 0 || left >= right ) {
      throw new IllegalArgumentException( "Values should not be lower than 0 and left value has to be lower than right." );
    }

    this.left = left;
    this.right = right;
  }

  public int getLeft() {
    return left;
  }

  public int getRight() {
    return right;
  }

  public int getLength() {
    return right - left;
  }
}
