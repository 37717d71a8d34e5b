/*
 * Unchecked exception carrying either a message, or a cause with a fixed message.
 */
package app.multidex;

public final class FileStorage extends RuntimeException {
    public FileStorage(String message) {
        super(message);
    }

    public FileStorage(Throwable cause) {
        super("Failed to initialize FileStorage", cause);
    }
}
