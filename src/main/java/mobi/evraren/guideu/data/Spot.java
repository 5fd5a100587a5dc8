/*
 * Holds a spot record built from the same fields as its base database object, orders spots by
 * name, and keeps at most one audio link per language code.
 */
package mobi.evraren.guideu.data;

import java.util.HashMap;

public class Spot extends BaseDbObject implements Comparable<Spot>
{
    private static final long serialVersionUID = -4239083631074141706L;

    /** Holds links to audio attachments of the spot. The key is the language code. */
    private HashMap<String, String> audios = new HashMap<String, String>();

    public Spot(int id, int isMustSee, String address, String openDateTime, String infoFieldsJson, String geomJson)
    {
        super(id, isMustSee, address, openDateTime, infoFieldsJson, geomJson);
    }

    @Override
    public int compareTo(Spot another)
    {
        // Compares the inherited name field with String.compareTo, so the order is case-sensitive.
        // A null name on either side throws NullPointerException.
        return this.name.compareTo(another.name);
    }

    public void addAudio(String uri, String language)
    {
        // A second link for the same language replaces the first.
        audios.put(language, uri);
    }

    public String getAudio(String lang)
    {
        return !audios.containsKey(lang) ? null : audios.get(lang);
    }
}
