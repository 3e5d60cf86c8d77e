/*
 * Callbacks reporting plain success or failure of an operation, carrying no data.
 */
package se.bradavo.SelvevikCore.connetion;

public interface ISelvevikConnection {
	public void didSuccess();
	public void didFail();
}
