/*
 * Outcome of a forum call: data on success, otherwise the forum's message.
 */
package app.main.service.forum;

public class ServiceResult<T> {
	public boolean success;
	public T data;
	public String errorMessage;
}
