/*
 * Holds one circle's search row plus a display flag: the check code can be replaced after a
 * database refresh, and the concise flag decides whether the list row hides its comment and genre.
 */
package nu.brivotra.isoflexraditech.m3navigator;

public class CircleListElement {
	private String idstr = "";
    private String weburl = "";
    private String name = "";
    private String comment = "";
    private String genretag = "";
    private int checkcode = 0;
    /**
     * Every element starts concise, so rows first appear without comment and genre until tapped.
     */
    private boolean isconcise = true;
    public CircleListElement(String arg_id, String arg_url, String arg_name, String arg_comment, String arg_genretag, int arg_checkval) {
    	idstr = arg_id;
    	weburl = arg_url;
    	name = arg_name;
    	comment = arg_comment;
    	checkcode = arg_checkval;
    	genretag = arg_genretag;
    	isconcise = true;
    }
    public String getIdstr() { return idstr; }
    public String getName() { return name; }
    public String getWeburl() { return weburl; }
    public String getComment() { return comment; }
    public String getGenreTag() { return genretag; }
    public boolean getIsconcise() { return isconcise; }
    public int getCheckCode() {return checkcode; }
    public void setIsconcise(boolean is) { isconcise = is; }
    public void setCheckCode(int chk) { checkcode = chk; }
    /**
     * Flips the flag and returns the new value; true means the row is now concise.
     */
    public boolean toggleIsconcise() {
    	isconcise = !isconcise;
    	return isconcise;
    }
}
