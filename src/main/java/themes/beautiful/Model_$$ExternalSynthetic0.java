/*
 * Declares an empty public class with no fields, methods or state.
 */
package themes.beautiful;

public class Model_$$ExternalSynthetic0 {
}
