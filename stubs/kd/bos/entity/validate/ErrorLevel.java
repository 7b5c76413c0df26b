/*
 * Stand-in of the host platform's message level, for running the module outside the host: an
 * Error takes the bill out of the operation, an Info does not.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Info, Error
}
