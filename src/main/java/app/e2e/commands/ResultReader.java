package app.e2e.commands;

/**
 * Looks up a stored result by its string key.
 */
public interface ResultReader {
    ReadResult read(String key);
}
