package jec.dto;

import java.io.Serializable;

/**
 * A recurrence pattern for an existing event. It has no settings: an event made recurrent with it
 * repeats every day (see CalendarConnector.updateEventAsRecurrent).
 */
public class RecurrenceDTO implements Serializable {

	public RecurrenceDTO() {
	}
}
