import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Starts the gateway stand-in and the MIDlet against it once for a test class, to the main menu after the support check. */
public abstract class GatewayTest
{
	protected static GatewayStandIn gateway;
	protected static TopUpMidlet midlet;

	@BeforeClass
	public static void startApp() throws Exception
	{
		// One gateway and one midlet serve every test of a subclass, so tests must undo the
		// gateway settings they change.
		gateway = new GatewayStandIn(0, GatewayStandIn.DEFAULT_FEATURES);
		midlet = TopUpApp.startToMenu(TopUpApp.jad(gateway.url()));
		// The support check runs once up front so the menus match the default features before any
		// test.
		midlet.startTask(10);
		TopUpApp.waitIdle(midlet);
	}

	@AfterClass
	public static void stopGateway()
	{
		gateway.stop();
	}
}
