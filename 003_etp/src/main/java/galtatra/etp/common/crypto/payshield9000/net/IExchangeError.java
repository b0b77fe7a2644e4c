/*
 * Callback fired each time a sockets manager is marked inaccessible.
 */
package galtatra.etp.common.crypto.payshield9000.net;

public interface IExchangeError {
	void onErrorOccured();
}
