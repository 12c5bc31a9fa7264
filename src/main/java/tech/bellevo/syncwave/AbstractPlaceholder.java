/*
 * Empty abstract type with no fields, methods or behavior of its own.
 */
package tech.bellevo.syncwave;

public abstract class AbstractPlaceholder {}
