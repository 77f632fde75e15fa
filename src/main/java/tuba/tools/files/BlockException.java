/*
 * A checked exception with only a message; FileProvider wraps its I/O failures in it.
 */
package tuba.tools.files;

/**
 * Thrown when an edit block can't be read, written or applied.
 */
public class BlockException extends Exception {

    public BlockException(String message) {
        super(message);
    }
}
