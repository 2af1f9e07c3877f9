/*
 * Runs the ActivateCard participant with isActivate answering false.
 */
package org.jpos.jcard;

@Deprecated
public class DeActivateCard extends ActivateCard
{
	protected boolean isActivate ()
	{
		return false;
	}
}
