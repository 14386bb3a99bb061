package utils;

public interface ICriteria {

  boolean accept(Object o);

}
