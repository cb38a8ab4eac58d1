/*
 * Carries an outcome together with its data. On failure the forum service sets data to null and
 * message to the server's text.
 */
package app.core.service.response;

/** A service's answer: whether it succeeded, its data, and the server's message. */
public class ServiceResult<T> {
    public boolean success;
    public T data;
    public String message;

    public ServiceResult(boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }
}
