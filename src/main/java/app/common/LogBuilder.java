/*
 * Collects values into one StringBuilder, each appended in its toString form through calls that
 * return the same builder, until toString reads the text.
 */
package app.common;

/**
 * Builds a log line by chaining values: {@code LogBuilder.start("a: ").append(1).toString()}.
 */
public class LogBuilder {
    private final StringBuilder builder = new StringBuilder();

    public static LogBuilder start(Object value) {
        return new LogBuilder().append(value);
    }

    public LogBuilder append(Object value) {
        builder.append(value);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
