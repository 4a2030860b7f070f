/*
 * STAND-IN for the in-app billing helper's result (google.billing.util): a response code and a
 * message; 0 is success.
 */
package google.billing.util;

public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// Keeps the raw code, where the helper puts its description.
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() { return mResponse; }
	public boolean isSuccess() { return mResponse == 0; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() { return "IabResult: " + mMessage; }
}
