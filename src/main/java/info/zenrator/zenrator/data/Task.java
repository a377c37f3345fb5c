/*
 * Plain data record for a task, with a helper that formats its date range.
 */
package info.zenrator.zenrator.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Task {
    public long id;
    public long database;
    public long task_id;
    public long org_id;
    public String name;
    public String description;
    public Date start;
    public Date end;
    public long lvl;
    public long lft;
    public long rgt;
    public long root;

    /**
     * Formats start and end as yyyy-MM-dd with a US locale, joined by " - ". Both dates must be
     * non-null.
     */
    public String period() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return fmt.format(start) + " - " + fmt.format(end);
    }
}
