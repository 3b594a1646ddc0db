/*
 * Ordered list of long keys and values held in two parallel arrays that always have exactly mSize
 * entries. Adding a new key or removing one allocates arrays one larger or smaller and copies, so
 * positions follow insertion order until swap or sort reorders them. Every operation moves a key
 * and its value together. Lookups by key or value are linear scans that return the first match. A
 * position of -1 marks a miss, which the position-based methods turn into a no-op or a null/zero
 * result.
 */
package com.garvatix.ifx.activity.recycle.utils;

import java.util.Comparator;

/**
 * 根据business key 进行每个list的item的删除，交换等操作
 *
 */
public class ForceArray<V> {
  /**
   * Equality test used by get(Object, ObjectEqualComparator) to match a probe object against
   * stored values.
   */
  interface ObjectEqualComparator<V> {
    public boolean isSame(V value1, V value2);
  }

  /**
   * Two nulls count as equal; otherwise equals is called on the second argument, which get passes
   * as the stored value.
   */
  public static class SwapEqualComparator implements ObjectEqualComparator {

    @Override
    public boolean isSame(Object value1, Object value2) {
      return (value1 == null && value2 == null) ||
             (value2 != null && value2.equals(value1));
    }
  }

  private static final int NOT_EXIST = -1;
  private long[] mKeys = new long[0];
  private Object[] mValues = new Object[0];

  private int mSize = 0;

  /**
   * An existing key keeps its position and only its value is replaced; a new key is appended at
   * the end.
   */
  public void add(long key, V value) {
    int index = indexOfKey(key);
    if (index != NOT_EXIST) {
      mValues[index] = value;
      return;
    }
    long[] new_keys = new long[mSize + 1];
    System.arraycopy(mKeys, 0, new_keys, 0, mSize);
    mKeys = new_keys;
    Object[] new_values = new Object[mSize + 1];
    System.arraycopy(mValues, 0, new_values, 0, mSize);
    mValues = new_values;
    mKeys[mSize] = key;
    mValues[mSize] = value;
    mSize++;
  }


  public V remove(long key) {
    return removeAtPosition(indexOfKey(key));
  }

  public V remove(V value) {
    return removeAtPosition(indexOfValue(value));
  }

  /**
   * The first key and value are saved before setAtPosition overwrites that slot, so both pairs end
   * up exchanged.
   */
  public void swap(int position, int withPosition) {
    V value = getValueByPosition(position);
    long key = getKeyByPosition(position);
    setAtPosition(position, getKeyByPosition(withPosition), getValueByPosition(withPosition));
    setAtPosition(withPosition, key, value);
  }

  public V getValueByPosition(int position) {
    if (position != NOT_EXIST) {
      return (V) mValues[position];
    }
    return null;
  }

  /**
   * A missing position yields 0 here, not -1 as in keyAtPosition.
   */
  public long getKeyByPosition(int position) {
    if (position != NOT_EXIST) {
      return mKeys[position];
    }
    return 0;
  }

  /**
   * Overwrites key and value in place; the return value is always null.
   */
  public V setAtPosition(int position, long key, V value) {
    if (position != NOT_EXIST) {
      mValues[position] = value;
      mKeys[position] = key;
    }
    return null;
  }

  /**
   * Copies the entries before and after position into arrays one shorter, so later entries shift
   * down; removing position 1 of keys [5,7,9] leaves [5,9].
   */
  public V removeAtPosition(int position) {
    if (position == NOT_EXIST) {
      return null;
    }
    V value = (V) mValues[position];
    long[] new_keys = new long[mSize - 1];
    System.arraycopy(mKeys, 0, new_keys, 0, position);
    System.arraycopy(mKeys, position + 1, new_keys, position, mSize - position - 1);
    mKeys = new_keys;
    Object[] new_values = new Object[mSize - 1];
    System.arraycopy(mValues, 0, new_values, 0, position);
    System.arraycopy(mValues, position + 1, new_values, position, mSize - position - 1);
    mValues = new_values;
    mSize--;
    return value;
  }

  public int indexOfKey(long key) {
    for (int i = 0; i < mSize; i++) {
      if (mKeys[i] == key) {
        return i;
      }
    }
    return NOT_EXIST;
  }

  /**
   * Null is matched by identity; other values use value.equals, so the argument's equals decides,
   * not the stored element's.
   */
  public int indexOfValue(V value) {
    if (value == null) {
      for (int i = 0; i < mSize; i++) {
        if (mValues[i] == null) {
          return i;
        }
      }
    } else {
      for (int i = 0; i < mSize; i++) {
        if (value.equals(mValues[i])) {
          return i;
        }
      }
    }
    return NOT_EXIST;
  }

  public boolean containsKey(long key) {
    return indexOfKey(key) != NOT_EXIST;
  }

  public V get(long key) {
    int index = indexOfKey(key);
    if (index != NOT_EXIST) {
      return (V) mValues[index];
    }
    return null;
  }

  /**
   * Returns the first stored value the comparator accepts; with SwapEqualComparator that is the
   * first value equal to key.
   */
  public V get(Object key, ObjectEqualComparator comparator) {
    V value;
    for (int i = 0; i < mSize; i++) {
      value = (V) mValues[i];
      if (comparator.isSame(key, value)) {
        return value;
      }
    }
    return null;
  }


  /**
   * Unlike getKeyByPosition, out-of-range indexes are checked here and yield -1.
   */
  public long keyAtPosition(int index) {
    if (index < 0 || index >= mSize) {
      return -1;
    }
    return mKeys[index];
  }

  public V valueAtPosition(int index) {
    if (index < 0 || index >= mSize) {
      return null;
    }
    return (V) mValues[index];
  }

  public void clear() {
    mKeys = new long[0];
    mValues = new Object[0];
    mSize = 0;
  }

  public int size() {
    return mSize;
  }

  /**
   * Stable binary insertion sort over both arrays. Before step i, entries 0..i-1 are sorted. The
   * search finds the first slot whose value compares greater than entry i, and entries from that
   * slot to i shift right by one. Equal values land after existing ones, so ties keep their order.
   */
  public void sort(Comparator<V> c) {
    final int n = mSize;
    for (int i = 0; i < n; i++) {
      Object tempObject = mValues[i];
      long tempKey = mKeys[i];
      int j = i;
      {
        // binary insertion sort
        int start = 0;
        int end = j;
        // Invariant: pivot >= all in [0, start).
        // pivot < all in [end, j).
        while (start < end) {
          // Unsigned shift halves the sum correctly even if the addition overflowed int.
          int p = (start + end) >>> 1;
          if (c.compare((V) tempObject, (V) mValues[p]) < 0) {
            end = p;
          } else {
            start = p + 1;
          }
        }
        // Shifts of one or two entries are done by hand, with case 2 falling through into case 1.
        // Longer shifts use arraycopy, which handles the overlap. When start equals j, arraycopy
        // with length 0 changes nothing.
        switch (j - start) {
          case 2:
            mKeys[start + 2] = mKeys[start + 1];
            mValues[start + 2] = mValues[start + 1];
          case 1:
            mKeys[start + 1] = mKeys[start];
            mValues[start + 1] = mValues[start];
            break;
          default:
            System.arraycopy(mKeys, start, mKeys, start + 1, j - start);
            System.arraycopy(mValues, start, mValues, start + 1, j - start);
        }
        mKeys[start] = tempKey;
        mValues[start] = tempObject;
      }
    }
  }
}
