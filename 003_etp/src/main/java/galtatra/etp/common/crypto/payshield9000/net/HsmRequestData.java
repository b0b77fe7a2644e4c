/*
 * Builds one outgoing byte buffer for a batch of HSM commands and records the header and command
 * code of each, so answers can be matched to them. Each command is framed as a 2-byte big-endian
 * length, a header (by default the next value of a process-wide counter) and the command bytes.
 * Frames are appended in call order.
 */
package galtatra.etp.common.crypto.payshield9000.net;

import galtatra.etp.common.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class HsmRequestData {
	/**
	 * Keeps the first 4 header bytes and the first 2 command bytes; shorter arrays make this
	 * constructor throw.
	 */
	class Header {
		final public static int headerLength = 4;
		final public static int commandCodeLength = 2;
		public byte[] header = new byte[headerLength];
		public byte[] commandCode = new byte[commandCodeLength];
		
		public Header(byte[] header, byte[] commandCode) {
			System.arraycopy(header, 0, this.header, 0, headerLength);
			System.arraycopy(commandCode, 0, this.commandCode, 0, commandCodeLength);
		}
	}
	
	public int getCount() {
		return headerList.size();
	}
	
	byte[] getRequestData() {
		return request;
	}
	
	public void AddCommand(byte[] command, byte[] header) {
		byte[] b = PrepareCommand(command, header);
		byte[] new_request = new byte[request.length + b.length];
		if (request.length > 0)
			System.arraycopy(request, 0, new_request, 0, request.length);
		System.arraycopy(b, 0, new_request, request.length, b.length);
		// Headers are recorded in the same order as the frames, so slot i in Exchange matches the
		// i-th command.
		headerList.add(new Header(header, command));
		request = new_request;
	}

	public void AddCommand(byte[] command) {
		byte[] header = GenerateWrapHeader();
		AddCommand(command, header);
	}

	public Header get_HeaderByIndex(int index) {
		return headerList.get(index);
	}
	
	List<Header> headerList = new ArrayList<Header>();
	byte[] request = new byte[0];

	static byte[] PrepareCommand(byte[] command, byte[] header) {
		byte[] dataToSend = WrapCommand(command, header);
		dataToSend = AppendLength(dataToSend);
		return dataToSend;
	}
	
	private static byte[] WrapCommand(byte[] command, byte[] wrapHeader) {   
		byte[] buf = new byte[wrapHeader.length + command.length];    
		System.arraycopy(wrapHeader, 0, buf, 0, wrapHeader.length);    
		System.arraycopy(command, 0, buf, wrapHeader.length, command.length);
		return buf;
	}
	
	private static byte[] GenerateWrapHeader() {   
		return Util.intToByteArray(headerSequenceNumber.getAndIncrement());
	}
	
	/**
	 * Example: a 4-byte header and a 6-byte command give length 10, so the frame starts 0x00 0x0A.
	 */
	private static byte[] AppendLength(byte[] dataToSend) {
		short dataLength = (short)dataToSend.length;
		byte[] buf = new byte[2 + dataLength];
		buf[0] = (byte)(dataLength >>> 8); 
		buf[1] = (byte)(dataLength & 0x00FF);
		System.arraycopy(dataToSend, 0, buf, 2, dataLength);
		return buf;	
	}
	
	/**
	 * Shared by all instances, so headers stay distinct across batches and threads.
	 */
	private static AtomicInteger headerSequenceNumber = new AtomicInteger(0);
}
