package mobi.evraren.guideu.data;

/**
 * Receives a search string and moves its list to the matching item.
 */
public interface Searchable {
	/**
	 * This method should be called by a SearchProvider when a search
	 * with same string is to be performed. The method sets the
	 * filter cursor to a list item corresponding to the given search string.
	 * @param nameFilter the string used for searching.
	 */
	public void setFilter(String nameFilter);
}
