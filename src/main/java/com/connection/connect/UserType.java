/*
 * Defines a fixed set of user kinds and keeps a list of every instance that has been constructed.
 * uniteFreeUsers keeps DEMO and PROD and folds any other kind into FREE.
 */
package com.connection.connect;

import java.util.ArrayList;
import java.util.List;

public class UserType {
  /**
   * Each constructor call appends to this raw, unsynchronized list, including instances created
   * outside the four constants.
   */
  public static final List ALL = new ArrayList();
  
  public static final UserType PROD_USER = new UserType("PROD");
  public static final UserType DEMO_USER = new UserType("DEMO");
  public static final UserType FREE = new UserType("FREE");
  public static final UserType PROB_LAB = new UserType("PROB_LAB");
  
  public final String m_type;
  
  
  public UserType(String type) {
    m_type = type;
    ALL.add(this);
  }
  
  public String toString() {
    return m_type;
  }
  
  
  public static UserType uniteFreeUsers(UserType userType) {
    // The comparison is by identity, so PROB_LAB, null, or any other instance maps to FREE.
    return userType == UserType.DEMO_USER || userType == UserType.PROD_USER ? 
                       userType : UserType.FREE;
  }
}
