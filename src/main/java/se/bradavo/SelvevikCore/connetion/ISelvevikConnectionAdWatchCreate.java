package se.bradavo.SelvevikCore.connetion;

/**
 * Create-only subset of ISelvevikConnectionAdWatch, with the same two signatures.
 */
public interface ISelvevikConnectionAdWatchCreate {
	public void didCreateAdWatch();
	public void didFailToCreateAdWatch(SelvevikConnectionResponse connectionResponse);
}
