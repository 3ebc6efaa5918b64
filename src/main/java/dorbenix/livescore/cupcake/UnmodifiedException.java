/*
 * A checked exception type that adds no fields, constructors or methods of its own.
 */
package dorbenix.livescore.cupcake;

public class UnmodifiedException extends Exception {
}
