/*
 * Declares an empty public final class with no fields or methods.
 */
package fr.syvator.dzigenerator;

public final class BackportForwarding {
}
