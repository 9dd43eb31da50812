import com.sellaza.lux.agent.Boring;

/**
 * A small agent plug-in served by the plug-in server stand-in (stubs/plugins/lux/agents/Tortoise.class):
 * the program's Boring agent under its own name. The game loads it from Support/Agents by file name,
 * so it lives in the default package.
 * Build (from this folder): javac -source 8 -target 8 -cp <the program's classes> -d ../agents Tortoise.java
 */
public class Tortoise extends Boring
{
	public String name()
	{
		return "Tortoise";
	}

	public float version()
	{
		return 1.0f;
	}

	public String description()
	{
		return "Tortoise plays like Boring: one big army on its strongest border, attacking anything weaker.";
	}
}
