package velnerel.lib;

/**
 * Receives the choice a question dialog closed with.
 */
public interface MSEventHandler {
	/**
	 * The handler receives only the result and keeps any context it needs itself.
	 */
	void onResult(int nResult);
}
