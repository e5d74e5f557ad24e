/*
 * Declares an empty public class with no fields or methods.
 */
package up.hop.qua.uplv;

public class MainActivity {
}
