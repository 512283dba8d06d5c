/*
 * Declares an empty class with no fields or methods.
 */
package valnovex.phototracker.utils;

public class MaterialDrawerUtils {

}
