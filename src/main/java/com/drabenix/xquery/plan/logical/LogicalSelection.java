package com.drabenix.xquery.plan.logical;

/**
 * A logical step that yields a numbered selection and can be claimed by one Iterate.
 */
public interface LogicalSelection
		extends
			LogicalStep {

	/**
	 * Get the selection number of this step.
	 * @return the selection number of this step.
	 */
	public int getSelection();

	/**
	 * Returns the state of the mapping.
	 * @return <code>true</code> if this step is mapped.
	 */
	public boolean isMapped();

	/**
	 * Maps this step to the given <code>Iterate</code>.
	 * @param step the <code>Iterate</code> that this step is mapped to.
	 */
	public void map(Iterate step);
}
