package net.draverix.physics;

/**
 * The mod's root, created once by the host client; it holds the client settings.
 */
public class PhysicsMod {

	private static PhysicsMod instance;

	public ClientConfig clientConfig = new ClientConfig();

	public PhysicsMod()
	{
		instance = this;
	}

	public static PhysicsMod getInstance()
	{
		return instance;
	}

	public static class ClientConfig {

		/**
		 * Seconds a block particle lives at least.
		 */
		public float particleLifetime = 5.0f;

	}

}
