/*
 * Base holder for one response's map from error code to description. The constructor calls fill,
 * so each subclass's entries exist as soon as it is created.
 */
package galtatra.etp.common.crypto.payshield9000;

import java.util.HashMap;
import java.util.Map;

class SpecificError {
	protected Map<String, String> map = new HashMap<String, String>();
	public SpecificError()
	{
		fill();
	}
	protected void fill() {
	}
}
