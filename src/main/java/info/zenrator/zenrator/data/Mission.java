/*
 * Plain data record for a mission, with a subscription flag that starts false.
 */
package info.zenrator.zenrator.data;

public class Mission {
    public long id;
    public String name;
    public String description;
    public String url;

    public boolean subscribed = false;
}
