/*
 * Stand-in for the app's back-end server: what one endpoint file is. Every public class in package
 * stubserver whose name ends in "Endpoints" and that implements this (with a public no-argument
 * constructor) is found and registered when a StubServer is built; no list to edit. Its handlers keep
 * nothing in fields: what they keep goes in the State (Exchange.state), so a reset clears it.
 */
package stubserver;

public interface Endpoints {
    void register(StubServer server);
}
