/*
 * Callbacks for creating, modifying and fetching an account and for resetting or changing its
 * password. Every failure except a failed password change receives a SelvevikConnectionResponse
 * carrying status, title and message.
 */
package se.bradavo.SelvevikCore.connetion;

public interface ISelvevikConnectionAccount {
	public void didCreateAccount();
	public void didFailToCreateAccount(SelvevikConnectionResponse connectionResponse);
	public void didModifyAccount();
	public void didFailToModifyAccount(SelvevikConnectionResponse connectionResponse);
	public void didFetchAccountInfo();
	public void didFailToFetchAccountInfo(SelvevikConnectionResponse connectionResponse);
	public void didResetPassword();
	public void didFailToResetPassword(SelvevikConnectionResponse connectionResponse);
	public void didChangePassword();
	public void didFailToChangePassword();
}
