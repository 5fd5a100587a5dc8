package mobi.evraren.guideu.data;

/**
 * Keeps the Searchable listeners that receive search strings.
 */
public interface SearchProvider {
	/**
	 * Adds a Searchable object to the search providers list of Searchables.
	 * @param searchListener
	 */
	public void addSearchListener(Searchable searchListener);
	
	/**
	 * Removes a Searchable object from the search providers list of Searchables.
	 * @param searchListener
	 */
	public void removeSearchListener(Searchable searchListener);
}
