/*
 * Plain data record for a report, which groups facts under a task and org with optional extras.
 */
package info.zenrator.zenrator.data;

public class Report {
    public static final int STATUS_NEW = 0;
    public static final int STATUS_REGISTERED = 1;

    public long id;
    public long task;
    /**
     * -1 means no object; the report serializer then leaves the "object" key out.
     */
    public long object = -1;
    public long created;
    public long org;
    public Fact[] facts;
    public String extras;
    public int status = STATUS_NEW;
}
