/*
 * Builds BackendException objects whose message appends extra detail to a caller's description.
 * The SQLException and Exception overloads render the exception's toString and its full stack
 * trace as text. The String overload appends a plain state string instead. Each overload passes
 * only the composed text to the constructor.
 */
package valnovex.phototracker.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

import valnovex.phototracker.BackendException;

public class ExceptionHelper {

    public static BackendException getBackendException( String valueStr, SQLException exception ) {

        StringWriter exceptionStringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(exceptionStringWriter);
        exception.printStackTrace(printWriter);

        // The message layout is description, newline, exception toString, newline, then the stack
        // trace, e.g. "Query failed\njava.sql.SQLException: ...\n\tat ...".
        valueStr += "\n" +
                exception.toString() + "\n" +
                exceptionStringWriter.toString();

        return new BackendException(valueStr);
    }

    public static BackendException getBackendException(String valueStr, Exception exception) {

        StringWriter exceptionStringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(exceptionStringWriter);
        exception.printStackTrace(printWriter);

        valueStr += "\n" +
                exception.toString() + "\n" +
                exceptionStringWriter.toString();

        return new BackendException(valueStr);

    }

    public static BackendException getBackendException(String valueStr, String state) {

        StringWriter exceptionStringWriter = new StringWriter();

        valueStr += "\n" +
                state;

        return new BackendException(valueStr);
    }

}
