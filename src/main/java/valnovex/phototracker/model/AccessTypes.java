/*
 * Maps stored integer codes to access levels: 0 is public, 1 is private.
 */
package valnovex.phototracker.model;

public enum AccessTypes {

  PUBLIC_TYPE(0),
  PRIVATE_TYPE(1);

  private final int value;

  AccessTypes(int value) {
    this.value = value;
  }

  /**
   * Any other code gives null; a null argument throws when the switch unboxes it.
   */
  public static AccessTypes fromInteger(Integer value) {
    switch(value) {
    case 0: return PUBLIC_TYPE;
    case 1: return PRIVATE_TYPE;
    default: return null;
    }

  }

  public Integer getValue() {
    return value;
  }

}
