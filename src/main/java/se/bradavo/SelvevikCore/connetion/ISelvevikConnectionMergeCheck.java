/*
 * Callback reporting, as a boxed Boolean, whether anything awaits merging.
 */
package se.bradavo.SelvevikCore.connetion;

public interface ISelvevikConnectionMergeCheck {
	public void didCheckIfTheresAnythingToMerge(Boolean result);
}
