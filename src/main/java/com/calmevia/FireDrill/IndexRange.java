package com.calmevia.FireDrill;

/**
 * The half-open range of indexes [begin, end). An empty range (begin == end) contains nothing.
 */
public class IndexRange {
  public int begin;
  public int end;

  public void set(int begin, int end) {
    this.begin = begin;
    this.end = end;
  }

  public boolean contains(int index) {
    return index >= begin && index < end;
  }
}
