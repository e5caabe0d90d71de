/*
 * Holds the criteria for an in-memory event filter and rejects any null or invalid pattern at
 * construction. CalendarConnector.getEventsByCriteria applies the criteria. It matches each
 * pattern against the whole field with String.matches, so "Team.*" accepts "Team sync" but not "My
 * Team". It reads a flag of -1 as any, 0 as false and every other value as true.
 */
package jec;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Filters events by regular expressions that must match the whole subject, location and
 * description, and by the all-day and recurrent flags (1 yes, 0 no, -1 any). The criteria are
 * joined with "AND".
 */
public class EventSearchCriteria {

    /**
     * Private and assigned nowhere else, so it stays "AND"; CalendarConnector takes its OR branch
     * only for another value.
     */
    private String operator = "AND";
    private String subjectSearchStr;
    private String locationSearchStr;
    private String descriptionSearchStr;
    private int isAllDayEventSearch;
    private int isRecurrentSearch;

    public EventSearchCriteria(String subjectSearchStr, String locationSearchStr, String descriptionSearchStr,
            int isAllDayEventSearch, int isRecurrentSearch) throws InvalidSearchCriteriaException {
        String[] patterns = { subjectSearchStr, locationSearchStr, descriptionSearchStr };
        for (int i = 0; i < patterns.length; i++) {
            try {
                // Compiled only to validate it; the Pattern is discarded and the raw string kept.
                // "[" fails with PatternSyntaxException, null with NullPointerException.
                Pattern.compile(patterns[i]);
            } catch (PatternSyntaxException e) {
                throw new InvalidSearchCriteriaException("invalid search pattern: " + e.getMessage());
            } catch (NullPointerException e) {
                throw new InvalidSearchCriteriaException("a search pattern is null");
            }
        }
        this.subjectSearchStr = subjectSearchStr;
        this.locationSearchStr = locationSearchStr;
        this.descriptionSearchStr = descriptionSearchStr;
        // The flags are stored unchecked, so 2 behaves like 1 in CalendarConnector.
        this.isAllDayEventSearch = isAllDayEventSearch;
        this.isRecurrentSearch = isRecurrentSearch;
    }

    public String getOperator() {
        return operator;
    }
    public String getSubjectSearchStr() {
        return subjectSearchStr;
    }
    public String getLocationSearchStr() {
        return locationSearchStr;
    }
    public String getDescriptionSearchStr() {
        return descriptionSearchStr;
    }
    public int getIsAllDayEventSearch() {
        return isAllDayEventSearch;
    }
    public int getIsRecurrentSearch() {
        return isRecurrentSearch;
    }

}
