/*
 * Holds the table names and column lists that M3DataBaseHelper appends to "create table if not
 * exists " plus a name. Each list begins with a space and a parenthesis, so the joined text is a
 * complete statement. Each table is keyed by a text id, circleid or areaid, so it holds one row
 * per id. The prikey_ constants give that key qualified by its table, such as
 * CircleInformation.circleid.
 */
package nu.brivotra.isoflexraditech.m3navigator;

public class M3DataBaseTables
{
	public static final String table_circleinformation = "CircleInformation";
	/**
	 * Here name comes before weburi, while the CSV puts weburi first; M3DataBaseBackup finds
	 * columns by name, so the order can differ.
	 */
	public static final String template_circleinformation = " (" +
			"circleid text primary key"+
			", name text"+
			", weburi text"+
			", comment TEXT"+
			", genretag TEXT"+
			")";
	public static final String prikey_circleinformation = table_circleinformation + ".circleid";

	public static final String table_usercomment = "UserComment";
	public static final String template_usercomment = " (" +
			"circleid text primary key"+
			", usercomment TEXT"+
			")";
	public static final String prikey_usercomment = table_usercomment+ ".circleid";

	public static final String table_circlecheck = "CircleCheck";
	public static final String template_circlecheck = " (" +
			"circleid text primary key"+
			", checkval INTEGER"+
			")";
	public static final String prikey_circlecheck = table_circlecheck+ ".circleid";

	public static final String table_circleposition = "CirclePosition";
	/**
	 * Both position tables share these five integer columns after their key, which lets
	 * M3DataBaseBackup build both column lists from one method.
	 */
	public static final String template_circleposition = " (" +
			"circleid text primary key"+
			", floorid INTEGER"+
			", leftpos INTEGER"+
			", toppos INTEGER"+
			", rightpos INTEGER"+
			", bottompos INTEGER"+
			")";
	public static final String prikey_circleposition = table_circleposition+ ".circleid";

	public static final String table_areaposition = "AreaPosition";
	public static final String template_areaposition = " (" +
			"areaid text primary key"+
			", floorid INTEGER"+
			", leftpos INTEGER"+
			", toppos INTEGER"+
			", rightpos INTEGER"+
			", bottompos INTEGER"+
			")";

}
