package cn.calvadex.client.model;

/**
 * One ride-data item of the sort screen. The stored order is a Gson list of these.
 */
public class Item {

	/**
	 * Number of ride-data items: one for each value of Data.
	 */
	public static int num = 5;

	public int id;

	public Item(int id) {
		this.id = id;
	}
}
