/*
 * A mutable holder for the outcome of a request: a SUCCESS or ERROR status plus a title and
 * message. All three stay null until their setters are called, and failure callbacks elsewhere
 * receive it.
 */
package se.bradavo.SelvevikCore.connetion;

public class SelvevikConnectionResponse {
	private Status status;
	private String title;
	private String message;
	
	public enum Status {
		SUCCESS,
		ERROR
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status _status) {
		this.status = _status;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String _title) {
		this.title = _title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String _message) {
		this.message = _message;
	}
}
