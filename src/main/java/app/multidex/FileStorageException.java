/*
 * Checked exception that carries only a message.
 */
package app.multidex;

public final class FileStorageException extends Exception {
    public FileStorageException(String message) {
        super(message);
    }
}
