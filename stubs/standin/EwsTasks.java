package standin;

import java.time.Instant;
import java.util.Map;
import java.util.WeakHashMap;

import standin.Store.Item;

/**
 * Stand-in for Microsoft Exchange (not the real server): EWS task items. It declares the Task
 * properties and keeps status, percent complete and completion in step, as EWS does.
 */
final class EwsTasks {

    /** The Task properties in schema order, in the form of Ews.TYPES. */
    static final String FIELDS = "item:ItemClass s,item:Subject s,item:Sensitivity s,item:Body B*,"
            + "item:DateTimeReceived d,item:Categories S,item:Importance s,item:DateTimeCreated d,"
            + "item:ReminderDueBy d,item:ReminderIsSet b,item:HasAttachments b,task:CompleteDate d,task:DueDate d,"
            + "task:IsComplete b,task:IsRecurring b,task:PercentComplete i,task:StartDate d,task:Status s";

    /** Status and percentage of each task after its last change, to tell which of them a request set. */
    private static final Map<Item, String> LAST = new WeakHashMap<>();

    private EwsTasks() {
    }

    /**
     * Fills the defaults and derives the rest: a status set wins (Completed gives 100 percent,
     * NotStarted 0); a percentage set alone gives its status (100 Completed, 0 NotStarted, else
     * InProgress). A task always has a body, empty if none was sent.
     */
    static void derive(Item it) {
        Map<String, Object> p = it.props;
        p.put("item:ItemClass", "IPM.Task");
        p.putIfAbsent("item:Body", new String[] {"Text", ""});
        p.putIfAbsent("item:Importance", "Normal");
        p.putIfAbsent("item:Sensitivity", "Normal");
        p.putIfAbsent("item:ReminderIsSet", false);
        p.putIfAbsent("item:HasAttachments", false);
        p.putIfAbsent("task:IsRecurring", false);
        p.putIfAbsent("task:Status", "NotStarted");
        p.putIfAbsent("task:PercentComplete", 0L);
        String status = (String) p.get("task:Status"), last = LAST.get(it);
        long percent = (Long) p.get("task:PercentComplete");
        if (last == null || !last.startsWith(status + " ")) {
            if (status.equals("Completed") || status.equals("NotStarted"))
                percent = status.equals("Completed") ? 100 : 0;
        } else if (!last.equals(status + " " + percent)) {
            status = percent == 100 ? "Completed" : percent == 0 ? "NotStarted" : "InProgress";
        }
        p.put("task:Status", status);
        p.put("task:PercentComplete", percent);
        p.put("task:IsComplete", status.equals("Completed"));
        if (!status.equals("Completed"))
            p.remove("task:CompleteDate");
        else
            p.putIfAbsent("task:CompleteDate", Instant.now());
        LAST.put(it, status + " " + percent);
    }
}
