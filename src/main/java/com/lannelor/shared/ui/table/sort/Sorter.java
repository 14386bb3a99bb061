package com.lannelor.shared.ui.table.sort;

/**
 * Объект сравнения содержимого двух ячеек.
 */
public abstract class Sorter {
  /**
   * Сравнить содержимое двух ячеек.
   *
   * @param v1 значение первой ячейки
   * @param v2 значение второй ячейки
   */
  public abstract int compare(Object v1, Object v2);

  public static Sorter STRING_SORTER = new StringSorter();
  public static Sorter DOUBLE_SORTER = new DoubleSorter();

  /**
   * Компаратор для строк.
   */
  public static class StringSorter extends Sorter {
    @Override
    public int compare(Object v1, Object v2) {
      if (v1 instanceof String) {
        if (v2 instanceof String)
          return ((String)v1).compareTo((String)v2);
        else
          return 1;
      }
      else if (v2 instanceof String)
        return -1;
      else
        return 0;
    }
  }


  /**
   * Компаратор для вещественных чисел.
   */
  public static class DoubleSorter extends Sorter {
    @Override
    public int compare(Object v1, Object v2) {
      if (v1 instanceof Double) {
        if (v2 instanceof Double)
          return ((Double)v1).compareTo((Double)v2);
        else
          return 1;
      }
      else if (v2 instanceof Double)
        return -1;
      else
        return 0;
    }
  }

}
