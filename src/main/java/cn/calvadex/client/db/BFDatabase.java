package cn.calvadex.client.db;

/**
 * Name and version constants. CalvadexApplication.initDB passes its own literal values instead.
 */
public final class BFDatabase {

	public static final String NAME = "CalvaDexGo";
	
	public static final int VERSION = 1;
	
}
