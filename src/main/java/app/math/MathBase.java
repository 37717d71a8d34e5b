/*
 * Declares nothing of its own; everything comes from MaxCalculator.
 */
package app.math;

abstract class MathBase extends MaxCalculator {
}
