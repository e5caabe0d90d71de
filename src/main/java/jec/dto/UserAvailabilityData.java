package jec.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * Free/busy data of one user: one digit per interval from startDate to endDate (0 free,
 * 1 tentative, 2 busy, 3 out of office).
 */
public class UserAvailabilityData implements Serializable {

	private Date startDate = null;
	private Date endDate = null;
	private int intervalMins = 0;
	private String schedulingDataStr = null;

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public void setIntervalMins(int intervalMins) {
		this.intervalMins = intervalMins;
	}
	public String getSchedulingDataStr() {
		return schedulingDataStr;
	}
	public void setSchedulingDataStr(String schedulingDataStr) {
		this.schedulingDataStr = schedulingDataStr;
	}
}
