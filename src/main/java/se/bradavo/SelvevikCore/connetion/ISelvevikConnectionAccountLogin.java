/*
 * Callbacks reporting whether a login attempt succeeded.
 */
package se.bradavo.SelvevikCore.connetion;

public interface ISelvevikConnectionAccountLogin {
	public void didLogin();
	public void didFailToLogin();
}
