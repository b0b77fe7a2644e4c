/*
 * Looks up a readable description for an error code returned with a given response code. fill must
 * run before lookups: it calls General.fill first and then registers one SpecificError subclass
 * per response code in the shared static errors map, and each subclass builds its own
 * code-to-description map when constructed. getMessage tries the map for that response first, then
 * General.map, then returns a fixed fallback string.
 */
package galtatra.etp.common.crypto.payshield9000;

import java.util.HashMap;
import java.util.Map;

public class PayShield9000CommandError {
	/**
	 * Static, public and mutable, keyed by the response codes that getMessage receives. Calling
	 * fill again replaces each entry with a new instance.
	 */
	static public Map<String, SpecificError> errors = new HashMap<String, SpecificError>();
	
	static public void fill()
	{
		General.fill();
		
		errors.put("A1", new A1());
		errors.put("A5", new A5());
		errors.put("A7", new A7());
		errors.put("A9", new A9());
		errors.put("AF", new AF());
		errors.put("AH", new AH());
		errors.put("B1", new B1());
		errors.put("BB", new BB());
		errors.put("BL", new BL());
		errors.put("BN", new BN());
		errors.put("BR", new BR());
		errors.put("BX", new BX());
		errors.put("BZ", new BZ());
		errors.put("CB", new CB());
		errors.put("CD", new CD());
		errors.put("CF", new CF());
		errors.put("CV", new CV());
		errors.put("CZ", new CZ());
		errors.put("DB", new DB());
		errors.put("DD", new DD());
		errors.put("DH", new DH());
		errors.put("DV", new DV());
		errors.put("EB", new EB());
		errors.put("ED", new ED());
		errors.put("EF", new EF());
		errors.put("EJ", new EJ());
		errors.put("EL", new EL());
		errors.put("EP", new EP());
		errors.put("ER", new ER());
		errors.put("ET", new ET());
		errors.put("EX", new EX());
		errors.put("EZ", new EZ());
		errors.put("FX", new FX());
		errors.put("GB", new GB());
		errors.put("GJ", new GJ());
		errors.put("GL", new GL());
		errors.put("GN", new GN());
		errors.put("HB", new HB());
		errors.put("HD", new HD());
		errors.put("ID", new ID());
		errors.put("IF", new IF());
		errors.put("JH", new JH());
		errors.put("K9", new K9());
		errors.put("KR", new KR());
		errors.put("KT", new KT());
		errors.put("KV", new KV());
		errors.put("L1", new L1());
		errors.put("LN", new LN());
		errors.put("LX", new LX());
		errors.put("LZ", new LZ());
		errors.put("M3", new M3());
		errors.put("M5", new M5());
		errors.put("MZ", new MZ());
		errors.put("NL", new NL());
		errors.put("PF", new PF());
		errors.put("PN", new PN());
		errors.put("PZ", new PZ());
		errors.put("Q3", new Q3());
		errors.put("Q4", new Q4());
		errors.put("Q7", new Q7());
		errors.put("Q10", new Q10());
		errors.put("RB", new RB());
		errors.put("RZ", new RZ());
		errors.put("TZ", new TZ());
	}
	
	/**
	 * Example: response "RZ" with errCode "27" returns RZ's own text. "RZ" with a code absent from
	 * RZ's map is looked up in General.map instead. An unregistered response such as "ZZ" goes
	 * straight to General.map.
	 */
	static public String getMessage(String response, String errCode)
	{
		Map<String, String> map = null;
		
		if (errors.containsKey(response) == true)
		{
			map = errors.get(response).map;
			
			if (map.containsKey(errCode) == false)
			{
				map = General.map;
			}
		}
		else
		{
			map = General.map;
		}
		
		if (map.containsKey(errCode) == true)
		{
			return map.get(errCode);
		}
		else
		{
			// Reached only when the map finally chosen, either the specific map or General.map,
			// lacks errCode.
			return "The error description is not specified in the documentation";
		}
	}
}
