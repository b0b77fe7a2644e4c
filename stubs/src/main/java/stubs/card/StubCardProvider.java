/*
 * Stand-in for a PC/SC card reader driver: a java.security.Provider registering the javax.smartcardio
 * TerminalFactory type "StubCard", whose readers reach the card held by CardServer on 127.0.0.1.
 * Registered by the JDK security properties file stubs/card/card.security (security.provider.13=...) and
 * selected by the system property javax.smartcardio.TerminalFactory.DefaultType=StubCard:
 *   java -Djava.security.properties=stubs/card/card.security -Djavax.smartcardio.TerminalFactory.DefaultType=StubCard ...
 * so that TerminalFactory.getDefault() returns its factory.
 * Settings (system properties): stubs.card.port (9025), stubs.card.readers (2 reader slots, both showing the
 * one card, so programs using reader index 0 or 1 find it).
 */
package stubs.card;

import java.security.Provider;

public final class StubCardProvider extends Provider {
	private static final long serialVersionUID = 1L;

	public StubCardProvider() {
		super("StubCard", "1.0", "Stand-in card readers for the simulated card (stubs.card.CardServer)");
		put("TerminalFactory.StubCard", StubTerminalFactory.class.getName());
	}
}
