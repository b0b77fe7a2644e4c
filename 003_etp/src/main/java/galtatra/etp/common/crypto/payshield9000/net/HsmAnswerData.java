/*
 * Collects raw answer byte arrays in arrival order and can return them as hex strings; the count
 * and the conversion both read the public answer list directly.
 */
package galtatra.etp.common.crypto.payshield9000.net;

import galtatra.etp.common.Util;

import java.util.ArrayList;
import java.util.List;

public class HsmAnswerData {
	public void AddAnswer(byte[] item) {
		answer.add(item);
	}
	public String[] get_StringArray() {
		List<String> string_list = new ArrayList<String>();
		for(byte[] item : answer)
			string_list.add(Util.byteArrayToHexString(item));
		return  string_list.toArray(new String[0]);
	}
	public int get_Count() {
		return answer.size();
	}
	public List<byte[]> answer = new ArrayList<byte[]>();
}
