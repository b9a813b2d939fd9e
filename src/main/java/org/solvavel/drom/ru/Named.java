package org.solvavel.drom.ru;

/**
 * Interface for entries that have a text name
 * 
 *
 */
public interface Named{
	/**
	 * Get name of the instance for display purposes
	 * @return String description
	 */
	public String getName();
}
