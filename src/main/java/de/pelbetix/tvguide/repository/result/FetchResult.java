package de.pelbetix.tvguide.repository.result;

/**
 * Class for holding information about a downloaded resource which can contain an exception
 * if the results are invalid.
 * The type tells which kind of resource was downloaded; the error is the exception which
 * broke the download operation, otherwise it is null.
 */
public final class FetchResult {
    private Type type;
    private Throwable error;

    /**
     * A null error marks success. The view model passes null only after a non-empty list has been
     * stored.
     */
    public FetchResult(Type type, Throwable error) {
        this.type = type;
        this.error = error;
    }

    public final Throwable getError() {
        return this.error;
    }

    public final Type getType() {
        return this.type;
    }

    public enum Type {
        CHANNEL,
        PROGRAMMES,
        IMAGE
    }
}
