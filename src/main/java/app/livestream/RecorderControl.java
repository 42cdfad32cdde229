/*
 * Declares no methods; implementing it only adds this type.
 */
package app.livestream;

public interface RecorderControl {
}
