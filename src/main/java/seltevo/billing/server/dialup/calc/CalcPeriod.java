/*
 * Plain holder of a period's start and end calendars, both public and mutable.
 */
package seltevo.billing.server.dialup.calc;

import java.util.Calendar;

public class CalcPeriod
{
    public Calendar start;
    public Calendar end;

    public CalcPeriod(Calendar start, Calendar end)
    {
        this.start = start;
        this.end = end;
    }
}
