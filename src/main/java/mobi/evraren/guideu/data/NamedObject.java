package mobi.evraren.guideu.data;

/**
 * Has a single method, so any named item can implement it directly.
 */
public interface NamedObject {
	/**
	 * Get name of the obejct.
	 */
	public String getName();
}
