package test;

/**
 * Runs ConnectionBreakHandlerImpl._access$000 on its own thread for the enclosing handler.
 */
class ConnectionBreakHandlerImpl$1 extends Thread {
	final ConnectionBreakHandlerImpl outer;
	ConnectionBreakHandlerImpl$1(ConnectionBreakHandlerImpl outer) {
		this.outer= outer;
	}
	@Override
	public void run() {
		ConnectionBreakHandlerImpl._access$000(outer);
	}
}
